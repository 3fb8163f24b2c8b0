/*
 * Converts dp to pixels with the display density. Renders a view that is not on screen into a new
 * bitmap by measuring, laying out and drawing it, in that order.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * View 工具
 */
public class ViewUtil {

    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 3 dp at density 2.75 is 8.25 + 0.5,
        // which gives 8.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 描述：把未挂到窗口上的 View（例如刚 inflate 的地图标记布局）按内容大小测量、布局后画成 Bitmap。
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED with size 0 lets the view take the size it wants.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // createBitmap rejects a zero width or height, so an empty view still yields a 1 by 1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
