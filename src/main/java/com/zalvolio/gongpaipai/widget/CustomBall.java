/*
 * Draws a background circle, fills its lower part with a rectangle clipped to the circle in
 * proportion to the current percentage, and writes the number centred on top. setCurrentProgress
 * stores the value, raising any negative to 0, and asks for a redraw. The colours come from app
 * colour resources.
 */
package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zalvolio.gongpaipai.R;

/**
 * A ball filled from the bottom to the storage use in percent, with the percentage written in it.
 * The fill stops at full; from 100 % on it turns to the warning colour. Values past 999 (e.g. a
 * division by a zero size) show as "999+%".
 */
public class CustomBall extends View {

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circlePath = new Path();
    /**
     * Never negative; it may exceed 100, which selects the full colour and, past 999, the 999+
     * label.
     */
    private int currentProgress;

    public CustomBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        ballPaint.setColor(ContextCompat.getColor(context, R.color.widget_ball_bg));
        textPaint.setColor(ContextCompat.getColor(context, R.color.widget_ball_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setCurrentProgress(int percent) {
        this.currentProgress = Math.max(0, percent);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // A view with no width or height yet has nothing to draw.
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, ballPaint);

        // The level is capped at 100, so the fill never rises above the ball.
        int level = Math.min(currentProgress, 100);
        fillPaint.setColor(ContextCompat.getColor(getContext(),
                currentProgress >= 100 ? R.color.widget_ball_full : R.color.widget_ball_fill));
        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        int save = canvas.save();
        // Clipping to the circle gives the filled rectangle the ball's curved outline.
        canvas.clipPath(circlePath);
        // For radius 50, centre 50 and 30 %, fillTop is 50 + 50 - 100 * 0.3 = 70, so the bottom 30
        // px are filled.
        float fillTop = cy + radius - 2 * radius * level / 100f;
        canvas.drawRect(cx - radius, fillTop, cx + radius, cy + radius, fillPaint);
        canvas.restoreToCount(save);

        String text = (currentProgress > 999 ? "999+" : String.valueOf(currentProgress)) + "%";
        textPaint.setTextSize(radius * 0.55f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean from cy puts the
        // middle of the glyphs at the centre.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
