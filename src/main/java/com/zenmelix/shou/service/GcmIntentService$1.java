package com.zenmelix.shou.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenmelix.shou.NotificationActivity;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.model.Notification;
import com.zenmelix.shou.route.user.ProfileActivity;

import io.vec.util.StringUtils;

/**
 * Handles click, delete and played broadcasts for the grouped notifications. It is registered
 * without a handler, so it runs on the main thread, the same thread as onStartCommand, which also
 * touches the lists.
 */
class GcmIntentService$1 extends BroadcastReceiver {
    final GcmIntentService service;

    GcmIntentService$1(GcmIntentService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Drops broadcasts that don't name this package.
        if (intent == null || context == null || !TextUtils.equals(intent.getPackage(), context.getPackageName())) {
            return;
        }

        String action = intent.getAction();

        // "NOTIFICATION_PLAYED" is not checked against the nonce.
        if ("NOTIFICATION_PLAYED".equals(action)) {
            service.removeUserNotification(intent.getStringExtra("userId"));
        } else {
            // Click and delete broadcasts must carry this process's nonce; ones from an earlier
            // process are ignored.
            if (!TextUtils.equals(intent.getStringExtra("nonce"), GcmIntentService.NOTIFICATION_NONCE)) {
                return;
            }

            // A missing requestCode falls back to the live group id, 2.
            int requestCode = intent.getIntExtra("requestCode", 2);
            service.notificationManager.cancel(requestCode);

            switch (requestCode) {
                case 2:
                    if ("NOTIFICATION_CLICKED".equals(action)) {
                        if (service.videoNotifications.size() == 1) {
                            VideoPlayerActivity.startWithToken(context, service.videoNotifications.get(0).cast_token);
                        } else {
                            NotificationActivity.startNewTask(context);
                        }
                    }

                    // Cleared on both click and delete, so the next live notification starts a new
                    // group.
                    service.videoNotifications.clear();
                    break;

                case 3:
                    if ("NOTIFICATION_CLICKED".equals(action)) {
                        if (service.followNotifications.size() == 1) {
                            Notification notification = service.followNotifications.get(0);
                            if(notification != null){
                                ProfileActivity.startNewTask(service, notification.user_id, notification.user_name, notification.user_display_name);
                            }
                        } else {
                            NotificationActivity.startNewTask(context);
                        }
                    }
                    service.followNotifications.clear();
                    break;

                case 4:
                    if ("NOTIFICATION_CLICKED".equals(action)) {
                        if (service.likeNotifications.size() == 1) {
                            // Uses the cast_token carried in the intent, which FLAG_UPDATE_CURRENT
                            // keeps at the latest like's token.
                            String token = intent.getStringExtra("cast_token");
                            if (!StringUtils.isEmpty(token)) {
                                VideoPlayerActivity.startWithToken(context, token);
                            }
                        } else {
                            NotificationActivity.startNewTask(context);
                        }
                    }
                    service.likeNotifications.clear();
                    break;
                default:
                    // Pick notifications carry extra 0. Other ids that reach this branch without
                    // an extra do nothing.
                    if (intent.getIntExtra("extra", -1) == 0 && "NOTIFICATION_CLICKED".equals(action)) {
                        String token = intent.getStringExtra("cast_token");
                        if (!StringUtils.isEmpty(token)) {
                            VideoPlayerActivity.startWithToken(context, token);
                        }
                    }
                    break;
            }
        }
    }
}
