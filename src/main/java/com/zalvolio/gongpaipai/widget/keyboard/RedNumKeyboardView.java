package com.zalvolio.gongpaipai.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;

/**
 * In-page keypad for a count of red packets: like the amount keypad, but key 9 is blank, so only
 * whole numbers can be typed.
 */
public class RedNumKeyboardView extends VirtualKeyboardView {

    public RedNumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }
}
