/*
 * Callbacks through which the camera code reports the start and end of initialization, captured
 * pictures, finished recordings, zoom and exposure changes, and errors.
 */
package com.zalvolio.camera;

import android.graphics.Bitmap;

public interface CameraListener {

    /**
     * 相机初始化开始时回调
     */
    void onCameraInitStart();

    /**
     * 相机初始化结束时回调
     */
    void onCameraInitEnd();

    /**
     * 相机拍照结束时回调
     *
     * @param srcBitmap
     */
    void onCameraTakePicture(Bitmap srcBitmap);

    /**
     * 相机发生错误时回调
     *
     * @param errorCode
     */
    void onCameraError(CameraErrorCode errorCode);

    void onCameraRecordingEnd(String path);

    /**
     * Receives the exposure compensation index that was just applied.
     */
    void onExposureCompensationChange(int value);

    void onZoomChange(int value);
}
