package io.vec.util;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/** What the running platform supports. */
public class Platform {

    /** True when the current locale lays text out right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** The "draw over other apps" settings screen and Settings.canDrawOverlays exist from M on. */
    public static boolean supportsOverlaySettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Screen capture through MediaProjection exists from Lollipop on. */
    public static boolean supportsMediaProjection() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
