/*
 * Sums file lengths recursively, then scales the total to the requested unit.
 */
package com.zalvolio.gongpaipai.util;

import java.io.File;

/**
 * 文件大小工具
 */
public class FileSizeUtil {

    /**
     * 描述：文件或文件夹（含子目录）的大小，sizeType 为单位：1 B，2 KB，3 MB，4 GB。
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        long bytes = getSize(new File(path));
        // Divides by 1024^(sizeType-1): 3145728 bytes with sizeType 3 gives 3145728 / 1048576 =
        // 3.0.
        return bytes / Math.pow(1024, sizeType - 1);
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null for an unreadable directory, which then counts as 0 bytes.
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
