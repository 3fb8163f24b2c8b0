/*
 * Deletes depth-first: children go before their folder, because delete fails on a non-empty
 * directory.
 */
package com.zalvolio.gongpaipai.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 描述：删除文件；是文件夹时连同其中的内容一起删除。
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        // Reports only this entry; if any child fails to delete, the folder's delete returns
        // false.
        return file.delete();
    }
}
