package com.zenmelix.shou.service;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import io.vec.util.CameraHelper;
import io.vec.util.LogUtils;
import io.vec.util.OverlayDisplayWindow;

import java.io.IOException;

/**
 * The camera bubble: once the overlay window has its surface, the camera previews into it; when
 * the surface goes, the camera is released.
 */
class BubbleService$1 implements OverlayDisplayWindow.Listener {
    final BubbleService this$0;

    BubbleService$1(BubbleService service) {
        this.this$0 = service;
    }

    @Override
    public void onWindowCreated(SurfaceTexture surface) {
        this$0.releaseCamera();
        int cameraId = CameraHelper.getCameraId();
        try {
            Camera camera = Camera.open(cameraId);
            this$0.camera = camera;
            CameraHelper.setDisplayOrientation(this$0, cameraId, camera);
            camera.setPreviewTexture(surface);
            camera.startPreview();
        } catch (IOException e) {
            LogUtils.exception("BubbleService", e);
            this$0.releaseCamera();
        } catch (RuntimeException e) {
            // the camera is in use or missing
            LogUtils.exception("BubbleService", e);
            this$0.releaseCamera();
        }
    }

    @Override
    public void onWindowDestroyed() {
        this$0.releaseCamera();
    }
}
