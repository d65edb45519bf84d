/*
 * Shows a TextureView in a system-alert window layered over other apps, and passes the
 * TextureView's surface lifecycle to one Listener. Callers build the window with create, set the
 * listener, then call show. The SurfaceTexture appears once the view is attached, and that is when
 * onWindowCreated fires. dismiss detaches the view, which destroys the surface and fires
 * onWindowDestroyed. The shown flag guards show and dismiss, so repeated calls do nothing.
 */
package io.vec.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;

/**
 * A small always-on-top window showing a TextureView (for a camera preview). The listener hears
 * when the window's surface is ready and when it is gone.
 */
public class OverlayDisplayWindow implements TextureView.SurfaceTextureListener {

    public interface Listener {
        /** The window is shown and surface can take a preview. */
        void onWindowCreated(SurfaceTexture surface);

        /** The window's surface is gone; stop drawing into it. */
        void onWindowDestroyed();
    }

    private final WindowManager windowManager;
    private final TextureView textureView;
    private final WindowManager.LayoutParams params;
    private Listener listener;
    private boolean shown;

    private OverlayDisplayWindow(Context context, int width, int height) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        // TYPE_SYSTEM_ALERT places the window above other apps. The flags send key input and
        // touches outside the window to whatever lies below, and let the window extend over the
        // screen decorations.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
    }

    public static OverlayDisplayWindow create(Context context, int width, int height) {
        return new OverlayDisplayWindow(context, width, height);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        if (!shown) {
            windowManager.addView(textureView, params);
            shown = true;
        }
    }

    public void dismiss() {
        if (shown) {
            windowManager.removeView(textureView);
            shown = false;
        }
    }

    /**
     * The new size is kept in params even while the window is hidden, so the next show uses it; a
     * shown window is laid out again at once.
     */
    public void resize(int width, int height) {
        params.width = width;
        params.height = height;
        if (shown) {
            windowManager.updateViewLayout(textureView, params);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (listener != null) {
            listener.onWindowCreated(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (listener != null) {
            listener.onWindowDestroyed();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, so the listener
        // must be finished with it by the time onWindowDestroyed returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
