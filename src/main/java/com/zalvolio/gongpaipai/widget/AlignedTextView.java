/*
 * Draws each laid-out line of text itself, one code point at a time, with equal extra space
 * between characters so the line fills the content width. It reuses the TextView's own Layout for
 * line breaks and baselines, and works out only the horizontal positions and the vertical gravity
 * offset. When the flag is off, no layout exists yet, or the text has fewer than two characters,
 * TextView's own drawing is used.
 */
package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView that, when aligned, spreads the characters of each line evenly over its whole width
 * (both ends flush), so titles of different lengths in equally wide views line up. The last line
 * of a wrapped text stays left-aligned. When not aligned it draws like a TextView.
 */
public class AlignedTextView extends TextView {

    private final boolean aligned;

    public AlignedTextView(Context context, boolean aligned) {
        super(context);
        this.aligned = aligned;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        CharSequence text = getText();
        if (!aligned || layout == null || text.length() < 2) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // Drawing by hand skips TextView's colour setup, so the paint gets the current text colour
        // and drawable state first.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        int left = getCompoundPaddingLeft();
        int width = getWidth() - left - getCompoundPaddingRight();
        // The top padding plus the gravity offset puts the layout's top where TextView would draw
        // it.
        int top = getExtendedPaddingTop() + getVerticalOffset(layout);
        int lineCount = layout.getLineCount();
        for (int line = 0; line < lineCount; line++) {
            String lineText = text.subSequence(layout.getLineStart(line), layout.getLineEnd(line)).toString();
            // A hard line break stays inside its line's range; it is dropped so it is neither
            // counted nor drawn.
            if (lineText.endsWith("\n")) {
                lineText = lineText.substring(0, lineText.length() - 1);
            }
            float baseline = top + layout.getLineBaseline(line);
            int count = lineText.codePointCount(0, lineText.length());
            // For a 100 px content width and four characters measuring 60 px, gap is (100 - 60) /
            // 3, about 13.3 px between each pair.
            float gap = count > 1 ? (width - paint.measureText(lineText)) / (count - 1) : 0;
            // A line wider than the view would get a negative gap, and the last of several lines
            // is not spread.
            if (gap < 0 || (lineCount > 1 && line == lineCount - 1)) {
                gap = 0;
            }
            float x = left;
            for (int i = 0; i < lineText.length(); ) {
                // Stepping by code points draws a surrogate pair, such as an emoji, as one unit.
                int next = lineText.offsetByCodePoints(i, 1);
                String ch = lineText.substring(i, next);
                canvas.drawText(ch, x, baseline, paint);
                x += paint.measureText(ch) + gap;
                i = next;
            }
        }
    }

    private int getVerticalOffset(Layout layout) {
        // space is the height left after padding and text; with none left, the text starts at the
        // top.
        int space = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom() - layout.getHeight();
        if (space <= 0) {
            return 0;
        }
        // Only CENTER_VERTICAL and BOTTOM move the text; any other vertical gravity counts as top.
        int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.CENTER_VERTICAL) {
            return space / 2;
        } else if (vertical == Gravity.BOTTOM) {
            return space;
        }
        return 0;
    }
}
