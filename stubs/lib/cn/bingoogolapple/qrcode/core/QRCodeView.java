/*
 * Stand-in for BGAQRCode's QRCodeView (cn.bingoogolapple.qrcode.core), which no registry here
 * serves. The real view shows the camera preview and decodes its frames; this plain stand-in has
 * no camera. It keeps the preview/spotting state the screen drives and shows the scan frame;
 * what the camera would have read comes in through deliverScanResult and goes to the Delegate.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public abstract class QRCodeView extends View {

    public interface Delegate {

        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;
    private boolean previewing;
    private boolean spotting;
    private boolean showRect;
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.WHITE);
        rectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        previewing = true;
        invalidate();
    }

    public void stopCamera() {
        stopSpot();
        previewing = false;
        invalidate();
    }

    /** Starts looking for a code in the preview (and the preview, when it is off). */
    public void startSpot() {
        startCamera();
        spotting = true;
    }

    public void startSpotAndShowRect() {
        startSpot();
        showRect = true;
        invalidate();
    }

    public void stopSpot() {
        spotting = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    /**
     * Where the scanned text comes in (the camera decoder's place). While spotting, the text goes
     * to the Delegate and spotting stops until startSpot is called again.
     */
    public void deliverScanResult(String result) {
        if (spotting && delegate != null) {
            spotting = false;
            delegate.onScanQRCodeSuccess(result);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (previewing) {
            canvas.drawColor(Color.DKGRAY);
            if (showRect) {
                // a centred square, 2/3 of the shorter side
                float side = Math.min(getWidth(), getHeight()) * 2f / 3f;
                float left = (getWidth() - side) / 2f;
                float top = (getHeight() - side) / 2f;
                canvas.drawRect(left, top, left + side, top + side, rectPaint);
            }
        }
    }
}
