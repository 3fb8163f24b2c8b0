/*
 * Static get and put helpers over one private SharedPreferences file. Each call fetches the file
 * by name, and each put commits synchronously and returns whether the write succeeded.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 上传任务等设置的偏好存储（独立的 "gpp_preferences" 文件，与应用的 "config" 分开）。
 * 读不到的键：getString 返回 null，getInt 返回 -1，getBoolean 返回 false。
 */
public class PreferencesUtils {

    /**
     * Every helper reads and writes this one file; renaming it leaves values saved under the old
     * name unread.
     */
    private static final String PREFERENCE_NAME = "gpp_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit blocks the calling thread until the write is done, unlike apply, and its boolean
        // result is passed back to the caller.
        return getPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key.
        return getPreferences(context).getInt(key, -1);
    }

    public static boolean putInt(Context context, String key, int value) {
        return getPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // Likewise, a stored false looks the same as a missing key.
        return getPreferences(context).getBoolean(key, false);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
