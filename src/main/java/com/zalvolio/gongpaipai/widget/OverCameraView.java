/*
 * Transparent view over a camera preview. On setTouchFocusRect it draws a square around the touch
 * point and sends the same square to the camera as focus and metering area before starting
 * auto-focus. The square stays drawn until disDrawTouchFocusRect clears it, which also happens
 * when the camera rejects the parameters. Turning view pixels into camera coordinates depends on
 * which camera CameraManager reports and on the current display rotation.
 */
package com.zalvolio.gongpaipai.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;

import com.zalvolio.camera.CameraManager;

import java.util.Collections;
import java.util.List;

/**
 * 盖在相机预览上的透明 View：在点击处画对焦框，把该处设为相机的对焦和测光区域并自动对焦。
 */
public class OverCameraView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Side of the focus square in px, set to 72 dp.
     */
    private final int focusSize;
    /**
     * Null while no square is shown; onDraw checks it.
     */
    private Rect touchFocusRect;

    public OverCameraView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        focusSize = (int) (72 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.GREEN);
    }

    /**
     * Draws the focus box around (x, y), sets it as focus and metering area, and starts autoFocus;
     * the box stays until disDrawTouchFocusRect.
     */
    public void setTouchFocusRect(Camera camera, Camera.AutoFocusCallback autoFocusCallback, int x, int y) {
        if (camera == null) {
            return;
        }
        // Clamped so the square stays inside the view: in a 1080 px wide view with a 216 px
        // square, a touch at x = 1050 gives left 864; a view narrower than the square gives 0.
        int left = Math.max(0, Math.min(x - focusSize / 2, getWidth() - focusSize));
        int top = Math.max(0, Math.min(y - focusSize / 2, getHeight() - focusSize));
        touchFocusRect = new Rect(left, top, left + focusSize, top + focusSize);
        invalidate();

        // 相机区域坐标为 -1000..1000，按传感器方向：由“相机坐标→View 坐标”的矩阵求逆
        boolean back = CameraManager.isBackCamera();
        Matrix matrix = new Matrix();
        // The front camera is mirrored, so x is flipped before rotating.
        matrix.setScale(back ? 1 : -1, 1);
        matrix.postRotate(getDisplayOrientation(back));
        // Scales the camera's 2000-unit span to the view's size; the translate below then moves
        // its origin to the view's centre.
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        // Inverting turns the camera-to-view matrix into view-to-camera, so the touch square maps
        // into camera coordinates.
        matrix.invert(matrix);
        RectF area = new RectF(touchFocusRect);
        matrix.mapRect(area);
        // The edges are clamped to -1000..1000, the range Camera.Area accepts.
        Rect cameraArea = new Rect(Math.max(-1000, Math.round(area.left)), Math.max(-1000, Math.round(area.top)),
                Math.min(1000, Math.round(area.right)), Math.min(1000, Math.round(area.bottom)));
        // 1000 is the largest allowed area weight.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(cameraArea, 1000));

        try {
            // Cancelling any focus still running lets the new area take effect.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            // A device reports a maximum of 0 when it does not support areas, and then that
            // parameter is left unset.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            camera.setParameters(parameters);
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
            disDrawTouchFocusRect();
        }
    }

    public void disDrawTouchFocusRect() {
        touchFocusRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touchFocusRect != null) {
            canvas.drawRect(touchFocusRect, paint);
        }
    }

    /**
     * The preview's display orientation, worked out as CameraManager sets it.
     */
    private int getDisplayOrientation(boolean back) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The loop stops at the first camera with the wanted facing; if none matches, info keeps
        // the last camera read.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                break;
            }
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0..3, so degrees is 0, 90, 180 or 270.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        if (back) {
            // For a back camera, sensor 90 with the display rotated 90 gives (90 - 90 + 360) % 360
            // = 0.
            return (info.orientation - degrees + 360) % 360;
        }
        // The front camera is mirrored: sensor 270 at rotation 0 gives (360 - 270) % 360 = 90.
        return (360 - (info.orientation + degrees) % 360) % 360;
    }
}
