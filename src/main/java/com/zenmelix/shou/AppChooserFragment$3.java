package com.zenmelix.shou;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Loads an app icon off the main thread. The icon is set only if the view still shows the same
 * app (its tag is still this sourceDir) when the load ends.
 */
class AppChooserFragment$3 implements Runnable {
    final AppChooserFragment this$0;
    final String packageName;
    final String sourceDir;
    final ImageView icon;

    AppChooserFragment$3(AppChooserFragment fragment, String packageName, String sourceDir, ImageView icon) {
        this.this$0 = fragment;
        this.packageName = packageName;
        this.sourceDir = sourceDir;
        this.icon = icon;
    }

    @Override
    public void run() {
        final Drawable drawable;
        try {
            drawable = this$0.packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        icon.post(new Runnable() {
            @Override
            public void run() {
                if (sourceDir.equals(icon.getTag())) {
                    icon.setImageDrawable(drawable);
                }
            }
        });
    }
}
