/*
 * Reads the system's navigation_bar_height dimension by name from the android package.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 导航栏工具
 */
public class NavBarUtil {

    /**
     * 描述：系统导航栏高度（px），系统没有该尺寸时为 0。
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so 0 is returned instead of
        // looking up an invalid id.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
