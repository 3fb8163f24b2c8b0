/*
 * Thin wrappers over android.util.Log at info, debug and error level; String.valueOf turns a null
 * msg into the text "null", so a null message is still logged.
 */
package com.zalvolio.gongpaipai.util;

import android.util.Log;

/**
 * 日志工具：android.util.Log 的封装，msg 可以为 null（打印为 "null"）。
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
