/*
 * Switches screen protection on accessibility events. Focus, text and window events that are not
 * ignored are checked only while the recording type is 0 or 2. When an app on the blacklist comes
 * up, the service broadcasts a block-screen intent within its own package and enables protection
 * through BubbleService. A later event from an app off the list broadcasts resume and disables
 * protection again, and the blocked flag keeps each switch from repeating. A settings observer,
 * registered on connection and removed in onDestroy, keeps the enabled flag in line with the
 * stored preference.
 */
package com.zenmelix.shou.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.zenmelix.shou.R;

import io.vec.util.ContextUtils;
import io.vec.util.ContextUtils.AppInfo;
import io.vec.util.kv.Session;

import java.util.Arrays;
import java.util.List;

public class ShouAccessibilityService extends AccessibilityService {

    /**
     * Changed only by the settings observer. isBlacklisted returns false while it is off, so the
     * next checked event lifts an active block.
     */
    boolean enabled = true;
    Session session;
    /**
     * The last resolved package. On Lollipop and later, a broadcast is sent only when a package
     * differs from this one.
     */
    private String currentPackage;
    private List<String> allowedPackages;
    private boolean connected;
    private boolean blocked;
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reads the stored preference again on every settings change, defaulting to true.
            enabled = session.getBoolean("key_enable_protection", true);
        }
    };

    /**
     * Below Lollipop, it asks ContextUtils for the foreground app and falls back to the event's
     * package. On later versions the event's package is used as is. For example, events from a, a,
     * b send two broadcasts, one for a and one for b, because currentPackage starts as null.
     */
    private String resolveAppPackage(String packageName) {
        String appPackage;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppInfo app = new AppInfo();
            app.packageName = packageName;
            AppInfo foreground = ContextUtils.getForegroundAppInfo(this, app);
            appPackage = foreground != null ? foreground.packageName : packageName;
        } else {
            if (TextUtils.equals(currentPackage, packageName)) {
                return packageName;
            } else {
                Intent intent = new Intent("com.zenmelix.shou.action_determin_application");
                intent.setPackage(getPackageName());
                intent.putExtra("packageName", packageName);
                sendBroadcast(intent);
                appPackage = packageName;
            }
        }
        this.currentPackage = appPackage;
        return appPackage;
    }

    /**
     * Password events are never ignored. Events with no package, or from trusted keyboards, are
     * ignored, so typing does not switch protection.
     */
    private boolean isIgnored(AccessibilityEvent event) {
        return !event.isPassword() && (TextUtils.isEmpty(event.getPackageName()) ||
                allowedPackages.contains(event.getPackageName()));
    }

    private boolean isBlacklisted(AccessibilityEvent event) {
        if (event.isPassword()) {
            return false;
        }

        // The blacklist is a comma-separated list of package names, read again on every event. An
        // unset one is the default list; an empty setting gives one empty entry.
        String rawList = session.getString("key_apps_blacklist",
                TextUtils.join(",", getResources().getStringArray(R.array.apps)));
        // No trimming is applied, so "a, b" yields the entries "a" and " b".
        List<String> blacklist = Arrays.asList(rawList.split(","));

        // Resolving also updates currentPackage and may send the determine-application broadcast.
        String appPackage = resolveAppPackage(event.getPackageName().toString());
        return enabled && blacklist != null && blacklist.contains(appPackage);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                if (!isIgnored(event)) {
                    int recordingType = ScreenWorkerService.getRecordingType(this);
                    if (recordingType == 2 || recordingType == 0) {
                        // isBlacklisted runs again in the second branch only while blocked. Each
                        // call re-reads the setting and may broadcast.
                        if (!blocked && isBlacklisted(event)) {
                            Intent intent = new Intent("com.zenmelix.shou.action.block_screen");
                            intent.setPackage(this.getPackageName());
                            this.sendBroadcast(intent);
                            BubbleService.enableProtection(this);
                            blocked = true;
                        } else if (blocked && !isBlacklisted(event)) {
                            Intent intent = new Intent("com.zenmelix.shou.action.resume_screen");
                            intent.setPackage(this.getPackageName());
                            this.sendBroadcast(intent);
                            BubbleService.disableProtection(this);
                            blocked = false;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records in the session that the service is off, mirroring the true written on
        // connection.
        session.putBoolean("key_accessibility_enable", false);
        if (connected) {
            session.unregisterObserver(settingsObserver);
            connected = false;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        session = new Session(this);
        session.putBoolean("key_accessibility_enable", true);
        // connected prevents registering the observer twice if the service connects again without
        // being destroyed.
        if (!connected) {
            session.registerObserver(settingsObserver, true);
            connected = true;
        }
        // Keyboards from this list are ignored by isIgnored, so this list must be loaded before
        // events are filtered.
        allowedPackages = Arrays.asList(getResources().getStringArray(R.array.trusted_keyboards));
    }
}
