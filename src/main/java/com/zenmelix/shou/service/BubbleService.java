/*
 * Runs two floating windows over other apps: a small camera preview bubble and a privacy screen,
 * each switched on and off by an action intent from the static helpers. onStartCommand turns each
 * action into a message, and the handler, bound to the main looper, applies it in
 * handleServiceMessage, so every window change runs on the main thread. The bubble's size is
 * computed in onStartCommand and stored before the show message is queued, and showOverlay and
 * onConfigurationChanged read it back. The camera itself is opened and released by
 * CameraPreviewListener as the bubble's surface comes and goes.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenmelix.shou.R;

import io.vec.util.CameraHelper;
import io.vec.util.DeviceUtils;
import io.vec.util.LogUtils;
import io.vec.util.OverlayDisplayWindow;
import io.vec.util.WeakHandler;
import io.vec.util.widget.PrivacyProtectionWindow;

import java.io.IOException;

public class BubbleService extends Service {
    public static void enableCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction(ACTION_ENABLE_CAMERA);
        context.startService(intent);
    }

    public static void disableCamera(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction(ACTION_DISABLE_CAMERA);
        context.startService(intent);
    }

    public static void enableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction(ACTION_ENABLE_PROTECTION);
        context.startService(intent);
    }

    public static void disableProtection(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        intent.setAction(ACTION_DISABLE_PROTECTION);
        context.startService(intent);
    }

    /**
     * Stopping the service runs onDestroy, which dismisses the bubble and hides the privacy
     * screen.
     */
    public static void stopBubbleService(Context context) {
        Intent intent = new Intent(context, BubbleService.class);
        context.stopService(intent);
    }

    private static final String ACTION_ENABLE_CAMERA = "com.zenmelix.shou.action.camera.enable";
    private static final String ACTION_DISABLE_CAMERA = "com.zenmelix.shou.action.camera.disable";
    private static final String ACTION_ENABLE_PROTECTION = "com.zenmelix.shou.action.protection.enable";
    private static final String ACTION_DISABLE_PROTECTION = "com.zenmelix.shou.action.protection.disable";

    private static final int WHAT_ENABLE_CAMERA = 3;
    private static final int WHAT_DISABLE_CAMERA = 4;
    private static final int WHAT_ENABLE_PROTECTION = 7;
    private static final int WHAT_DISABLE_PROTECTION = 8;

    private final IBinder binder = new LocalBinder(this);
    private volatile ServiceHandler handler;
    /**
     * Null while no bubble is shown; showOverlay creates it only when null, so repeated enable
     * actions keep a single bubble.
     */
    private OverlayDisplayWindow overlayWindow;
    private PrivacyProtectionWindow privacyWindow;

    /**
     * Set by CameraPreviewListener while a preview runs and null otherwise; onConfigurationChanged
     * uses it to tell whether the bubble is live.
     */
    Camera camera;
    /**
     * Portrait size of the bubble, width then height; landscape swaps the two.
     */
    int overlayWidth = 0;
    int overlayHeight = 0;

    synchronized void handleServiceMessage(Message message) {
        switch (message.what) {
            case WHAT_ENABLE_CAMERA:
                showOverlay();
                break;
            case WHAT_DISABLE_CAMERA:
                releaseOverlay();
                break;
            case WHAT_ENABLE_PROTECTION:
                showProtection();
                break;
            case WHAT_DISABLE_PROTECTION:
                hideProtection();
                break;
        }
    }

    private void showOverlay() {
        if (overlayWindow == null) {
            // In landscape the stored portrait size is passed with width and height swapped, so
            // the bubble keeps its shape turned on its side; for example, 270 by 360 becomes 360
            // by 270.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                overlayWindow = OverlayDisplayWindow.create(this, overlayHeight, overlayWidth);
            } else {
                overlayWindow = OverlayDisplayWindow.create(this, overlayWidth, overlayHeight);
            }

            overlayWindow.setListener(new CameraPreviewListener(this));

            overlayWindow.show();
        }
    }

    /**
     * Dismisses the window only; releaseCamera is not called here.
     */
    final void releaseOverlay() {
        if (overlayWindow != null) {
            overlayWindow.dismiss();
            overlayWindow = null;
        }
    }

    /**
     * Stops the preview before releasing the camera and then clears the field, so a second call
     * does nothing.
     */
    final void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The privacy window is made once and kept, so later enables show the same instance again.
     */
    private void showProtection() {
        if (privacyWindow != null) {
            privacyWindow.show();
        } else {
            privacyWindow = new PrivacyProtectionWindow(this);
            privacyWindow.show();
        }
    }

    /**
     * Hides the window without dropping it, so showProtection can reuse it.
     */
    public void hideProtection() {
        if (privacyWindow != null) {
            privacyWindow.hide();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rotation is handled only while the camera is open; the preview orientation is reset to
        // match the new display rotation.
        if (camera != null) {
            CameraHelper.setDisplayOrientation(BubbleService.this, CameraHelper.getCameraId(), camera);

            if (overlayWindow != null) {
                // Portrait gets the stored size and landscape the swapped size; any other
                // orientation value leaves the window as it is.
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    overlayWindow.resize(overlayWidth, overlayHeight);
                } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    overlayWindow.resize(overlayHeight, overlayWidth);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Messages are handled on the main looper, so window changes happen on the main thread.
        handler = new ServiceHandler(this, this, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseOverlay();
        hideProtection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_ENABLE_CAMERA)) {
                Point size = DeviceUtils.getDisplaySize(this);
                int height = DeviceUtils.getDisplaySize(this).y;
                int divider = getResources().getInteger(R.integer.overlay_size_divider);

                // The bubble width is the shorter display side divided by the resource divider,
                // and its height is four thirds of that width; for example, a 1080 by 1920 display
                // with a divider of 4 gives 270 wide and 360 high.
                if (size.x < height) {
                    overlayWidth = size.x / divider;
                } else {
                    overlayWidth = height / divider;
                }

                overlayHeight = 4 * overlayWidth / 3;

                // The size is stored before the message is queued, so showOverlay reads the new
                // values.
                handler.sendEmptyMessage(WHAT_ENABLE_CAMERA);
            } else if (TextUtils.equals(action, ACTION_DISABLE_CAMERA)) {
                handler.sendEmptyMessage(WHAT_DISABLE_CAMERA);
            } else if (TextUtils.equals(action, ACTION_ENABLE_PROTECTION)) {
                handler.sendEmptyMessage(WHAT_ENABLE_PROTECTION);
            } else if (TextUtils.equals(action, ACTION_DISABLE_PROTECTION)) {
                handler.sendEmptyMessage(WHAT_DISABLE_PROTECTION);
            }
        }

        // Not restarted after being killed; the windows come back only when a helper is called
        // again.
        return START_NOT_STICKY;
    }

    /**
     * The binder BubbleService returns to a client in this process.
     */
    public static class LocalBinder extends Binder {
        final BubbleService service;

        LocalBinder(BubbleService service) {
            this.service = service;
        }
    }

    static final class ServiceHandler extends WeakHandler<BubbleService> {
        public ServiceHandler(BubbleService service, BubbleService reference, Looper looper) {
            super(reference, looper);
            this.service = service;
        }

        final BubbleService service;

        @Override
        public void handleMessage(Message message) {
            // A message is dropped when getReference returns null.
            BubbleService s = getReference();
            if (s != null) {
                s.handleServiceMessage(message);
            }
        }
    }

    /**
     * The camera bubble: once the overlay window has its surface, the camera previews into it; when
     * the surface goes, the camera is released.
     */
    static class CameraPreviewListener implements OverlayDisplayWindow.Listener {
        final BubbleService service;

        CameraPreviewListener(BubbleService service) {
            this.service = service;
        }

        @Override
        public void onWindowCreated(SurfaceTexture surface) {
            // Any camera from an earlier surface is released first, so two are never open at once.
            service.releaseCamera();
            int cameraId = CameraHelper.getCameraId();
            try {
                Camera camera = Camera.open(cameraId);
                service.camera = camera;
                // Orientation is set before the preview starts, so the first frames are already
                // turned to match the display.
                CameraHelper.setDisplayOrientation(service, cameraId, camera);
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (IOException e) {
                LogUtils.exception("BubbleService", e);
                // On any failure the partly set-up camera is released and the bubble stays empty.
                service.releaseCamera();
            } catch (RuntimeException e) {
                // the camera is in use or missing
                LogUtils.exception("BubbleService", e);
                service.releaseCamera();
            }
        }

        @Override
        public void onWindowDestroyed() {
            // The surface is gone, so the preview has nowhere to draw and the camera is freed.
            service.releaseCamera();
        }
    }
}
