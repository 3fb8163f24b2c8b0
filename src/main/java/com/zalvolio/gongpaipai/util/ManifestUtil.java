/*
 * Reads values from the app's own package info: one meta-data entry of the application element as
 * a string, and the versionName. Each method returns null when the value is absent or the package
 * lookup fails.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 清单工具：应用的 meta-data 与版本名。
 */
public class ManifestUtil {

    /**
     * 描述：读取 application 节点下的 meta-data，没有该键时返回 null。
     */
    public static String getMetaData(Context context, String key) {
        try {
            // Without GET_META_DATA, info.metaData stays null and every key reads as missing.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf turns a non-string value, such as an integer meta-data entry,
                // into its text form.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the trace is printed and null is
            // returned below.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 描述：清单里的 versionName
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
