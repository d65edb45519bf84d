/*
 * Adds and removes a full-width overlay banner at the top of the screen. The shown flag tracks
 * whether the banner is on screen, so show and hide can each be called repeatedly without adding
 * the view twice or removing it when it is absent. The view and layout parameters are built once
 * in the constructor and reused for every show.
 */
package io.vec.util.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.zenmelix.shou.R;

/**
 * A banner over other apps telling the user that the capture is hidden while a private app is in
 * front. It takes no touches, so the app underneath stays usable.
 */
public class PrivacyProtectionWindow {

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final View view;
    private boolean shown;

    public PrivacyProtectionWindow(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        view = LayoutInflater.from(context).inflate(R.layout.view_privacy_protection, null);
    }

    public void show() {
        if (!shown) {
            windowManager.addView(view, params);
            shown = true;
        }
    }

    public void hide() {
        if (shown) {
            windowManager.removeView(view);
            shown = false;
        }
    }
}
