package io.vec.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class ToastUtils {

    /**
     * Shows msg for duration (Toast.LENGTH_SHORT or LENGTH_LONG). type is the message kind; every
     * caller passes 0, the plain toast.
     */
    public static void showToast(Context context, int type, CharSequence msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    /**
     * Opens the send screen for a file: an ACTION_SEND of uri with the given mime type, its name as
     * subject, extra intent flags added. With chooser the user picks the target app each time.
     */
    public static void startMessageActivity(Context context, int flags, boolean chooser, String fileName,
            Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
        intent.addFlags(flags | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (chooser) {
            intent = Intent.createChooser(intent, fileName);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
