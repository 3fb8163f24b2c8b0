/*
 * Small UI helpers: delayed work posted to the app's main-thread Handler, the screen width, and a
 * dp-to-px conversion passed on to DpSpPxUtil.
 */
package com.zalvolio.gongpaipai.util;

import android.content.res.Resources;

import com.zalvolio.gongpaipai.GPPApplication;

/**
 * 界面工具：主线程延时任务、屏幕宽度、dp 换算。
 */
public class UIUtils {

    /**
     * 描述：在主线程上延时 delayMillis 毫秒执行 task（GPPApplication 的主线程 Handler）。
     */
    public static void postTaskDelay(Runnable task, long delayMillis) {
        GPPApplication.getMainHandler().postDelayed(task, delayMillis);
    }

    /**
     * 描述：屏幕宽度（px）
     */
    public static int getDisplayWidth() {
        // The width is read from the system-wide display metrics, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dip2Px(int dip) {
        return DpSpPxUtil.dp2px(dip);
    }
}
