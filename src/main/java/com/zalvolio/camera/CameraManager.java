/*
 * Drives an android.hardware.Camera whose preview is drawn by a GL view. initCamera stores the
 * shooting options and registers this object as the view's callback. When the view reports its
 * SurfaceTexture ready, openCamera opens the camera with the requested facing, picks picture and
 * preview sizes by aspect ratio, and starts the preview on that texture. After that, the
 * synchronized setters adjust flash, zoom and exposure on the open camera, takePicture and the
 * recording methods produce output, and results and failures go to the CameraListener.
 */
package com.zalvolio.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.zalvolio.camera.view.CameraGLSurfaceView;
import com.zalvolio.gongpaipai.model.ShootMode;
import com.zalvolio.gongpaipai.model.ShootScale;
import com.zalvolio.gongpaipai.util.LogUtil;
import com.zalvolio.gongpaipai.util.ValueUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager implements CameraGLSurfaceView.CameraGLSurfaceViewCallback {
    private static final String TAG = "GPP";

    /**
     * Static and therefore shared by all instances; openCamera opens the camera whose CameraInfo
     * facing equals it, and isBackCamera reads the value set by the most recent initCamera of any
     * instance.
     */
    private static int cameraFacing;
    private Camera camera;
    /**
     * Display width in pixels, read once at construction; the picture-size choice compares each
     * candidate's height against it.
     */
    private int screenWidth;
    /**
     * Size picked by the last openCamera: from the video sizes in VIDEO mode and from the picture
     * sizes otherwise. It is null before that, or when the camera lists no sizes.
     */
    private Camera.Size bestSize;
    private Activity activity;
    private CameraListener cameraListener;
    private ShootMode shootMode;
    private int shootScale;
    private String flashMode;
    private boolean isHDPicture;
    private Bitmap srcBitmap;
    private CameraGLSurfaceView cameraGLSurfaceView;
    private String videoPath;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this manager; stopRecording uses it for its delayed report.
     */
    private Handler cameraManagerHandler = new Handler();

    /**
     * The listener must be non-null: takePicture, the recording methods and openCamera call it
     * unchecked, and only the zoom and exposure setters test it.
     */
    public CameraManager(Activity activity, CameraListener listener) {
        this.activity = activity;
        this.cameraListener = listener;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
    }

    @Override
    public void onSurfaceViewCreate(SurfaceTexture surface) {
        // Opening waits for this callback because openCamera binds the preview to
        // cameraGLSurfaceView.getSurfaceTexture().
        openCamera();
    }

    @Override
    public void onSurfaceViewChange(int width, int height) {

    }

    /**
     * Must run before the view creates its surface, since it stores every value openCamera reads
     * and registers the callback that triggers openCamera. Nothing here is applied to a camera
     * that is already open.
     */
    public void initCamera(CameraGLSurfaceView cameraGLSurfaceView, ShootMode shootMode, int shootScale,
                           String flashMode, int cameraFacing, boolean isHDPicture) {
        this.cameraGLSurfaceView = cameraGLSurfaceView;
        CameraManager.this.shootMode = shootMode;
        this.shootScale = shootScale;
        this.flashMode = flashMode;
        CameraManager.cameraFacing = cameraFacing;
        this.isHDPicture = isHDPicture;
        cameraGLSurfaceView.setCameraGLSurfaceViewCallback(this);
    }

    /**
     * Returns the live Camera, or null when none is open; changes made through it raise no
     * listener callbacks.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Applies the flash mode to whichever camera is open, the front one included, whereas
     * openCamera sets flash only on the back camera. It does nothing while no camera is open, and
     * failures are only printed.
     */
    public synchronized void setFlashMode(String flashMode) {
        try {
            if (camera == null) {
                return;
            }

            // Parameters are read, changed and written back as a whole; synchronized keeps the
            // setters on this manager from overwriting each other's changes.
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setZoomIn() {
        try {
            if (camera == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            int value = parameters.getZoom();
            value = value + 1;
            // Clamped to getMaxZoom. At the limit the same value is written and still reported;
            // for example, with zoom 30 and a maximum of 30, 30 is reported again.
            if (value > parameters.getMaxZoom()) {
                value = parameters.getMaxZoom();
            }

            parameters.setZoom(value);
            camera.setParameters(parameters);
            if (cameraListener != null) {
                cameraListener.onZoomChange(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setZoomOut() {
        try {
            if (camera == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            int value = parameters.getZoom();
            value = value - 1;
            // Zoom never drops below 0, and the clamped value is still reported through
            // onZoomChange.
            if (value < 0) {
                value = 0;
            }

            parameters.setZoom(value);
            camera.setParameters(parameters);
            if (cameraListener != null) {
                cameraListener.onZoomChange(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setExposureCompensationIn() {
        try {
            if (camera == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            int value = parameters.getExposureCompensation();
            value = value + 1;
            // Raises the exposure index by one step, held at getMaxExposureCompensation.
            if (value > parameters.getMaxExposureCompensation()) {
                value = parameters.getMaxExposureCompensation();
            }

            parameters.setExposureCompensation(value);
            camera.setParameters(parameters);
            if (cameraListener != null) {
                cameraListener.onExposureCompensationChange(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setExposureCompensationOut() {
        try {
            if (camera == null) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }

            int value = parameters.getExposureCompensation();
            value = value - 1;
            // The minimum can be negative; for example, with an index of -3 and a minimum of -3,
            // the index stays at -3 and -3 is reported.
            if (value < parameters.getMinExposureCompensation()) {
                value = parameters.getMinExposureCompensation();
            }

            parameters.setExposureCompensation(value);
            camera.setParameters(parameters);
            if (cameraListener != null) {
                cameraListener.onExposureCompensationChange(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 拍摄照片
    public void takePicture() {
        try {
            if (camera == null) {
                cameraListener.onCameraError(CameraErrorCode.TAKE_PICTURE_FAILED);
            } else {
                // With no camera open, TAKE_PICTURE_FAILED is reported at once. Otherwise only the
                // JPEG callback is registered, with no shutter or raw callback.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // The callback's camera parameter shadows the field. The decoded bitmap is
                        // also kept in srcBitmap, and a null decode becomes TAKE_PICTURE_FAILED.
                        srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (srcBitmap == null) {
                            cameraListener.onCameraError(CameraErrorCode.TAKE_PICTURE_FAILED);
                        } else {
                            cameraListener.onCameraTakePicture(srcBitmap);
                        }
                        // Android stops the preview after a capture, so the preview is restarted
                        // here whether or not decoding succeeded, which lets the next shot
                        // proceed.
                        camera.startPreview();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 开始录像
    public void startRecording(int textType, int textColor, String content, Bitmap bitmap) {
        // content is both the path handed to startRecord and the path that stopRecording later
        // reports; it is stored even when recording cannot start.
        videoPath = content;
        if (camera == null) {
            cameraListener.onCameraError(CameraErrorCode.RECORDING_FAILED);
        } else {
            // The watermark is handed to the view before startRecord, so the view already holds it
            // when recording begins.
            cameraGLSurfaceView.setWatermarkBitmap(textType, textColor, bitmap);
            cameraGLSurfaceView.startRecord(textType, content);
        }
    }

    // 停止录像
    public void stopRecording() {
        cameraGLSurfaceView.stopRecord();
        // The end is reported 500 ms after stopRecord, on the handler's thread. videoPath is read
        // when the runnable runs, so a startRecording inside that window changes the reported
        // path.
        cameraManagerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraListener.onCameraRecordingEnd(videoPath);
            }
        }, 500);
    }

    public Camera.Size getBestSize() {
        return bestSize;
    }

    public static boolean isBackCamera() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    // 打开相机
    private void openCamera() {
        // this device has camera
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // Without any camera feature, OPEN_FAILED is reported and neither onCameraInitStart
            // nor onCameraInitEnd fires.
            cameraListener.onCameraError(CameraErrorCode.OPEN_FAILED);
            return;
        }

        try {
            cameraListener.onCameraInitStart();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            // 获取摄像头个数
            for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    // 真正开启摄像头的位置
                    releaseCamera();

                    // Camera.open throws while the device is still held, so any earlier camera,
                    // including one from a previous openCamera, is released first.
                    camera = Camera.open(cameraId);
                    // The boolean result is not checked, so on devices that cannot mute the
                    // shutter the sound stays on.
                    camera.enableShutterSound(false);
                    Camera.Parameters parameters = camera.getParameters();
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        parameters.setFlashMode(flashMode);
                    }
                    List<String> supportFocusModes = parameters.getSupportedFocusModes();
                    // 设置视频录制模式
                    if (shootMode == ShootMode.VIDEO) {
                        // Focus modes are set only when listed as supported, because an
                        // unsupported value would make setParameters throw.
                        if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }

                        // 设置视频分辨率
                        bestSize = getBestPictureSize(ShootScale.SCALE_9_16.getValue(), parameters.getSupportedVideoSizes());
                        if (bestSize != null) {
                            LogUtil.i(TAG, "BestVideoSize:" + bestSize.height + " x " + bestSize.width);
                            parameters.setPictureSize(bestSize.width, bestSize.height);
                        }

                        // 设置预览尺寸
                        Camera.Size bestPreviewSize = getBestPreviewSize(ShootScale.SCALE_9_16.getValue(), parameters.getSupportedPreviewSizes());
                        if (bestPreviewSize != null) {
                            LogUtil.i(TAG, "BestPreviewSize:" + bestPreviewSize.height + " x " + bestPreviewSize.width);
                            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                        }

                        // The recording hint prepares the camera for video, and stabilization is
                        // enabled only where the device reports support for it.
                        parameters.setRecordingHint(true);
                        if (parameters.isVideoStabilizationSupported()) {
                            parameters.setVideoStabilization(true);
                        }
                    } else {
                        // 设置拍照模式
                        if (supportFocusModes != null && supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        }

                        // 设置拍照图片尺寸
                        bestSize = getBestPictureSize(shootScale, parameters.getSupportedPictureSizes());
                        if (bestSize != null) {
                            LogUtil.i(TAG, "BestPictureSize:" + bestSize.height + " x " + bestSize.width);
                            parameters.setPictureSize(bestSize.width, bestSize.height);
                        }

                        // 设置预览图片尺寸
                        Camera.Size bestPreviewSize = getBestPreviewSize(shootScale, parameters.getSupportedPreviewSizes());
                        if (bestPreviewSize != null) {
                            LogUtil.i(TAG, "BestPreviewSize:" + bestPreviewSize.height + " x " + bestPreviewSize.width);
                            parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                        }

                        parameters.setPictureFormat(ImageFormat.JPEG);
                        parameters.setJpegQuality(100);
                    }

                    // All choices are sent in one setParameters call. setPreviewTexture must come
                    // before startPreview, since the preview renders only to a target set
                    // beforehand.
                    camera.setParameters(parameters);
                    camera.setDisplayOrientation(setCameraDisplayOrientation(cameraId));
                    camera.setPreviewTexture(cameraGLSurfaceView.getSurfaceTexture());
                    camera.startPreview();
                }
            }
        } catch (Exception e) {
            // Any failure above releases the partly configured camera and reports OPEN_FAILED, and
            // onCameraInitEnd below still fires afterwards.
            e.printStackTrace();
            releaseCamera();
            cameraListener.onCameraError(CameraErrorCode.OPEN_FAILED);
        }

        cameraListener.onCameraInitEnd();
    }

    /**
     * Stops the preview, clears the preview callback, then releases the camera and nulls the field
     * so later calls see no camera. If an exception interrupts this, it is printed and the field
     * may stay set.
     */
    private void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算相机预览的显示方向
     */
    private int setCameraDisplayOrientation(int cameraId) {
        // Combines the sensor mounting angle with the display rotation. A rotation value outside
        // the four cases counts as 0 degrees.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Adding 360 keeps the dividend non-negative; for example, a back sensor at 0 with
            // rotation 270 gives (0 - 270 + 360) % 360 = 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * 获得最佳的图片尺寸
     *
     * @param supportedPictureSizes
     * @return
     */
    private Camera.Size getBestPictureSize(int value, List<Camera.Size> supportedPictureSizes) {
        // Returns null for a null or empty list. Otherwise the list is sorted in place by
        // ascending width, then narrowed to sizes whose ValueUtil.getScale(height, width) is {3,4}
        // when value equals SCALE_3_4, and {9,16} for any other value.
        if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
            // 从小到大排序
            Collections.sort(supportedPictureSizes, new CameraSizeComparator());
            List<Camera.Size> tmpPictureSizes = new ArrayList<Camera.Size>();
            for (Camera.Size size : supportedPictureSizes) {
                int[] scale = ValueUtil.getScale(size.height, size.width);
                if (value == ShootScale.SCALE_3_4.getValue()) {
                    if (scale[0] == 3 && scale[1] == 4) {
                        tmpPictureSizes.add(size);
                    }
                } else {
                    if (scale[0] == 9 && scale[1] == 16) {
                        tmpPictureSizes.add(size);
                    }
                }
            }

            // 适配高清模式
            if (isHDPicture) {
                // HD mode reverses only the filtered list, so the later scans and picks start from
                // its widest entry.
                Collections.reverse(tmpPictureSizes);
            }

            // With no ratio match, the result is the first size, in ascending width, whose height
            // exceeds screenWidth, or else the widest size overall; HD mode has no effect on this
            // branch.
            if (tmpPictureSizes.size() == 0) {
                for (Camera.Size size : supportedPictureSizes) {
                    if (size.height > screenWidth) {
                        return size;
                    }
                }
                return supportedPictureSizes.get(supportedPictureSizes.size() - 1);
            } else {
                // With more than two 3:4 matches, the second entry is returned before any screen
                // check: the second narrowest normally, or the second widest in HD mode. With
                // exactly three, both give the middle size.
                if (value == ShootScale.SCALE_3_4.getValue() && tmpPictureSizes.size() > 2) {
                    return tmpPictureSizes.get(1);
                }

                // Example: with screenWidth 1080 and 9:16 matches 1280x720, 1920x1080 and
                // 3840x2160, heights 720 and 1080 do not exceed 1080, so 3840x2160 is returned; in
                // HD order it is met first and returned as well.
                for (Camera.Size size : tmpPictureSizes) {
                    if (size.height > screenWidth) {
                        return size;
                    }
                }
                // Both branches yield the widest match, because the HD list is in descending order
                // and the normal list in ascending order.
                return isHDPicture ? tmpPictureSizes.get(0) : tmpPictureSizes.get(tmpPictureSizes.size() - 1);
            }
        }

        return null;
    }

    /**
     * 获得最佳预览图尺寸
     *
     * @param value
     * @param supportedPreviewSizes
     * @return
     */
    private Camera.Size getBestPreviewSize(int value, List<Camera.Size> supportedPreviewSizes) {
        // Uses the same sort and ratio filter as getBestPictureSize but ignores the HD and
        // screen-width rules. It returns the widest matching size, or the widest supported size
        // when none matches, and null for a null or empty list.
        if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
            // 从小到大排序
            Collections.sort(supportedPreviewSizes, new CameraSizeComparator());
            List<Camera.Size> tmpPreviewSizes = new ArrayList<Camera.Size>();
            for (Camera.Size size : supportedPreviewSizes) {
                int[] scale = ValueUtil.getScale(size.height, size.width);
                if (value == ShootScale.SCALE_3_4.getValue()) {
                    if (scale[0] == 3 && scale[1] == 4) {
                        tmpPreviewSizes.add(size);
                    }
                } else {
                    if (scale[0] == 9 && scale[1] == 16) {
                        tmpPreviewSizes.add(size);
                    }
                }
            }

            if (tmpPreviewSizes.size() == 0) {
                return supportedPreviewSizes.get(supportedPreviewSizes.size() - 1);
            } else {
                return tmpPreviewSizes.get(tmpPreviewSizes.size() - 1);
            }
        }

        return null;
    }

    /**
     * Orders sizes by width alone, ascending, and ignores heights. Equal-width sizes compare as
     * equal, and because Collections.sort is stable, they keep their original relative order.
     */
    private class CameraSizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width > rhs.width) {
                return 1;
            } else if (lhs.width < rhs.width) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
