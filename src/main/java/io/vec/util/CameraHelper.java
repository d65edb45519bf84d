/*
 * Static helpers for the old Camera API. One picks a camera id, and the other rotates a camera's
 * preview to match how the display is turned.
 */
package io.vec.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * The android.hardware.Camera API is deprecated, so its warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

    /** The front-facing camera, or camera 0 when the device has none. */
    public static int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first front camera by index. With no cameras the loop is skipped and 0 is
        // returned.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    /** Turns the camera's preview upright for the current display rotation. */
    public static void setDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation()) {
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
                degrees = 0;
                break;
        }
        int result;
        // Example: a front sensor at 270 with the display at 90 gives (360 - 360 % 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // the front camera's preview is mirrored
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Adding 360 keeps the difference non-negative before the modulo, e.g. orientation 0
            // with degrees 270 gives 90.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}
