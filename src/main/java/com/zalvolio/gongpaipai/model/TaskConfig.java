/*
 * Process-wide mutable static settings; defaults are taskTime 3, autoUpload true, deleteSourceFile
 * false.
 */
package com.zalvolio.gongpaipai.model;

public class TaskConfig {
    public static int taskTime = 3;
    public static boolean autoUpload = true;
    public static boolean deleteSourceFile;
}
