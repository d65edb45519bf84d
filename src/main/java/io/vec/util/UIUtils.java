package io.vec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenmelix.shou.R;
import com.zenmelix.shou.api.model.Device;

public class UIUtils {

    public static boolean isRtl() {
        return Platform.isRtl();
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Opens the share chooser for a piece of text of the given mime type. */
    public static void share(Context context, String mimeType, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** Closes the notification shade, so a tap on a notification action shows the screen behind. */
    public static void collapseStatusBar(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Space in pixels that floating windows leave free around them. */
    public static int getWindowMargin(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.window_margin);
    }

    /** This device as the server knows it. */
    public static Device getDevice(Context context) {
        Device device = new Device();
        device.platform = "android";
        device.platform_release = Build.VERSION.RELEASE;
        device.model = Build.MODEL;
        return device;
    }
}
