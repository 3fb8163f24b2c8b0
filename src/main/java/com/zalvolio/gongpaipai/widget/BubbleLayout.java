/*
 * Paints the bubble itself in onDraw: a triangle on one side plus a rounded box over the rest of
 * the width, filled together with one paint. The constructor reads the side from the
 * bl_arrowDirection attribute, sets fixed sizes in dp, and adds the arrow width to that side's
 * padding so the children lie inside the box. setBackgroundColor changes only that paint's colour.
 */
package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalvolio.gongpaipai.R;

/**
 * A LinearLayout drawn as a chat bubble: a rounded box with a small arrow near the top of its left
 * side (bl_arrowDirection="left", the default, for others' messages) or right side ("right", for
 * one's own). setBackgroundColor colours the bubble, not the whole rectangle.
 */
public class BubbleLayout extends LinearLayout {

    /**
     * Any other attribute value puts the arrow on the right.
     */
    private static final int ARROW_LEFT = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private final int arrowDirection;
    private final float arrowWidth;
    private final float arrowHeight;
    private final float arrowTop;
    private final float corner;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout);
        arrowDirection = a.getInt(R.styleable.BubbleLayout_bl_arrowDirection, ARROW_LEFT);
        a.recycle();
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp: at density 3 the arrow is 18 px wide and 36 px tall, its top sits 36 px
        // down, and the corners have an 18 px radius.
        arrowWidth = 6 * density;
        arrowHeight = 12 * density;
        arrowTop = 12 * density;
        corner = 6 * density;
        paint.setColor(Color.WHITE);
        // A LinearLayout skips onDraw by default; this makes onDraw run so the bubble gets
        // painted.
        setWillNotDraw(false);
        // Keep the children off the arrow.
        if (arrowDirection == ARROW_LEFT) {
            // The cast truncates, so at density 1.33 the 7.98 px arrow adds only 7 px of padding.
            setPadding(getPaddingLeft() + (int) arrowWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } else {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + (int) arrowWidth, getPaddingBottom());
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Without a call to super, the view's background stays empty, so only the bubble shape
        // takes the colour.
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        path.reset();
        if (arrowDirection == ARROW_LEFT) {
            // The box starts at arrowWidth, so the triangle's tip at x = 0 sticks out to its left.
            box.set(arrowWidth, 0, w, h);
            path.moveTo(arrowWidth, arrowTop);
            path.lineTo(0, arrowTop + arrowHeight / 2);
            path.lineTo(arrowWidth, arrowTop + arrowHeight);
        } else {
            box.set(0, 0, w - arrowWidth, h);
            path.moveTo(w - arrowWidth, arrowTop);
            path.lineTo(w, arrowTop + arrowHeight / 2);
            path.lineTo(w - arrowWidth, arrowTop + arrowHeight);
        }
        path.close();
        // The triangle and the rounded box are separate contours of one path and are filled in one
        // call.
        path.addRoundRect(box, corner, corner, Path.Direction.CW);
        canvas.drawPath(path, paint);
        // super.onDraw runs after the bubble, so anything the layout draws lies on top of it.
        super.onDraw(canvas);
    }
}
