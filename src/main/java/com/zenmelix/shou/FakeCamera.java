/*
 * Fills the screen with a live camera preview. The activity's only view is a TextureView. Once its
 * SurfaceTexture exists, the camera is opened and its preview drawn into that texture. When the
 * texture is destroyed, the preview is stopped and the camera released. The camera field is the
 * state these two callbacks share, so opening follows texture availability and release follows its
 * destruction.
 */
package com.zenmelix.shou;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import io.vec.util.CameraHelper;
import io.vec.util.LogUtils;

import java.io.IOException;

public class FakeCamera extends Activity implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    private Camera camera;

    /**
     * Adds the navigation-hiding, fullscreen and sticky-immersive flags to the decor view's
     * current visibility bits, each only when the running SDK level reaches its gate, so flags
     * already set are kept.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideSystemUi() {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            visibility = visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            visibility = visibility | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            visibility = visibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textureView = new TextureView(this);
        // Registering here, before the view is laid out, makes sure onSurfaceTextureAvailable
        // reaches this activity, and that callback is where the camera is opened.
        textureView.setSurfaceTextureListener(this);
        setContentView(textureView);
        hideSystemUi();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Camera.open() returns null when the device has no back-facing camera, so fall back to
            // the id CameraHelper picks. A camera in use or refused throws a RuntimeException.
            camera = Camera.open();
            if (camera == null) {
                camera = Camera.open(CameraHelper.getCameraId());
            }
            // The preview needs a target texture before startPreview; if either call fails, the
            // catch below only logs the error.
            if (camera != null) {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.logError("FakeCamera", e);
        }

    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if(camera != null) {
            camera.stopPreview();
            camera.release();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
