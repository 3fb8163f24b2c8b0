package com.zalvolio.gongpaipai.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A focusable popup that closes on an outside touch. The constructor calls initViews() and then
 * initEvents(), so a subclass can use its views right after super().
 */
public abstract class BasePopupWindow extends PopupWindow {

    private View contentView;

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height, true);
        this.contentView = contentView;
        // A background is needed for outside touches and the back key to dismiss the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        initViews();
        initEvents();
    }

    public abstract void initViews();

    public abstract void initEvents();

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    /**
     * Width the content wants, measured without limits, so it is known before the popup is shown.
     */
    public int getMeasuredWidth() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(spec, spec);
        return contentView.getMeasuredWidth();
    }
}
