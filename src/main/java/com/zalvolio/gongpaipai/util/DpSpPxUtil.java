/*
 * Converts dp to pixels using the system display density.
 */
package com.zalvolio.gongpaipai.util;

import android.content.res.Resources;

/**
 * 尺寸换算：用系统的屏幕密度，不需要 Context。
 */
public class DpSpPxUtil {

    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds instead of truncating: 10 dp at density 2.75 is 27.5 + 0.5, which
        // gives 28.
        return (int) (dp * density + 0.5f);
    }
}
