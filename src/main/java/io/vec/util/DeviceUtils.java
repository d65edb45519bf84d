package io.vec.util;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceUtils {

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** The size apps can draw in (without system decorations), in pixels. */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        getDisplay(context).getSize(size);
        return size;
    }

    /** The whole screen, system bars included, in pixels. */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        getDisplay(context).getRealSize(size);
        return size;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's rotation from its natural orientation, in degrees: 0, 90, 180 or 270. */
    public static int getRotationDegrees(Context context) {
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** platform, platform_release and model of this device, as the server takes them. */
    public static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("platform", "android");
        info.put("platform_release", Build.VERSION.RELEASE);
        info.put("model", Build.MODEL);
        return info;
    }

    /** getDeviceInfo as a URL query, e.g. "?platform=android&platform_release=5.0&model=Nexus%205". */
    public static String toQueryString(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : getDeviceInfo(context).entrySet()) {
            sb.append(sb.length() == 0 ? '?' : '&');
            sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }
}
