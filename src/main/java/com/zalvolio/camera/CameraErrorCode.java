/*
 * Failure kinds reported to listeners when opening the camera, taking a picture or recording
 * fails.
 */
package com.zalvolio.camera;

public enum CameraErrorCode {
    OPEN_FAILED,
    TAKE_PICTURE_FAILED,
    RECORDING_FAILED
}
