/*
 * Turns push messages into system notifications and reacts when the user taps or dismisses them.
 * onStartCommand parses each message into a Notification, passes it to the builder for its kind,
 * and then stores it with NotificationProvider. Live, follow and like messages pile up in per-kind
 * lists, each kind shown as one notification under the fixed ids 2, 3 and 4. Pick messages get
 * their own id from the clock, and link messages share id -1. Taps and dismissals come back as
 * package-scoped broadcasts to NotificationActionReceiver, which cancels the notification, opens a
 * screen and empties the matching list. Avatars load through Volley, and a per-kind pending flag
 * lets a late avatar post at most once.
 */
package com.zenmelix.shou.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenmelix.shou.NotificationActivity;
import com.zenmelix.shou.R;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Notification;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.NotificationProvider;
import com.zenmelix.shou.receiver.GcmBroadcastReceiver;
import com.zenmelix.shou.route.user.ProfileActivity;

import io.vec.util.LogUtils;
import io.vec.util.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class GcmIntentService extends Service {
    /**
     * 130 random bits written in base 32, made once per process. The receiver drops click and
     * delete broadcasts whose nonce differs, such as those from notifications posted by an earlier
     * process.
     */
    static final String NOTIFICATION_NONCE = new BigInteger(130, new SecureRandom()).toString(32);

    NotificationManager notificationManager;
    private UserAPI userApi;
    /**
     * Fetches avatars; made with the service and stopped with it.
     */
    private RequestQueue requestQueue;
    /**
     * Entries now shown in the grouped live (id 2), like (id 4) and follow (id 3) notifications;
     * the receiver clears a list when its notification is tapped or dismissed.
     */
    ArrayList<Notification> videoNotifications = new ArrayList<Notification>();
    ArrayList<Notification> likeNotifications = new ArrayList<Notification>();
    ArrayList<Notification> followNotifications = new ArrayList<Notification>();

    /**
     * True while an avatar request for that kind's notification is in flight. The avatar callbacks
     * post only while it is still true, so clearing it cancels their post.
     */
    private AtomicBoolean liveNotificationPending = new AtomicBoolean(false);
    private AtomicBoolean likeNotificationPending = new AtomicBoolean(false);
    private AtomicBoolean followNotificationPending = new AtomicBoolean(false);

    private NotificationCompat.Builder createNotificationBuilder(Notification notification, boolean isShouMessage, int requestCode) {
        // An extra of -1 means no extra is put on the click intent.
        return createNotificationBuilder(notification, isShouMessage, requestCode, -1);
    }

    private NotificationCompat.Builder createNotificationBuilder(Notification notification, boolean isShouMessage, int requestCode, int extra) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_shou);
        builder.setWhen(System.currentTimeMillis());

        // Link notifications open their target directly and need only auto-cancel; the other kinds
        // route clicks and deletes back to this service as broadcasts.
        if (isShouMessage) {
            builder.setAutoCancel(true);
        } else {
            Intent intent = new Intent("NOTIFICATION_CLICKED");
            intent.setPackage(getPackageName());
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("nonce", NOTIFICATION_NONCE);
            intent.putExtra("cast_token", notification.cast_token);
            if (extra > -1) {
                intent.putExtra("extra", extra);
            }
            // Click and delete intents share the request code but differ in action, so they are
            // separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an earlier one
            // with the same code, so a grouped notification carries the newest entry's cast_token.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Intent deleteIntent = new Intent("NOTIFICATION_DELETED");
            deleteIntent.setPackage(getPackageName());
            deleteIntent.putExtra("requestCode", requestCode);
            deleteIntent.putExtra("nonce", NOTIFICATION_NONCE);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, requestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(deletePendingIntent);
        }

        return builder;
    }

    private void showLinkNotification(Notification notification) {
        // Needs a target and at least a title or a description; otherwise nothing is shown.
        if (!TextUtils.isEmpty(notification.target) && (!TextUtils.isEmpty(notification.title) || !TextUtils.isEmpty(notification.description))) {
            NotificationCompat.Builder builder = createNotificationBuilder(notification, true, 0);
            if (!TextUtils.isEmpty(notification.title)) {
                builder.setContentTitle(notification.title);
                builder.setTicker(notification.title);
            }
            if (!TextUtils.isEmpty(notification.description)) {
                builder.setContentText(notification.description);
            }
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            // Posted under id -1 with request code -1, so a new link notification replaces the
            // previous one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, -1, new Intent(Intent.ACTION_VIEW, Uri.parse(notification.target)), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            android.app.Notification result = builder.build();
            // FLAG_AUTO_CANCEL is also set on the built notification, so a tap removes it.
            result.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(-1, result);
        }
    }

    private void updateGroupNotification(Notification notification,NotificationCompat.Builder builder,boolean shouldDelay,ArrayList<Notification> notifications,int titleRes,final AtomicBoolean pending,final int requestCode) {

        // Removing first moves an equal entry already in the list to the end, instead of adding it
        // twice.
        notifications.remove(notification);
        notifications.add(notification);

        // A delayed rebuild, as after removeUserNotification, gets no ticker and, further down, no
        // sound or lights.
        if (!shouldDelay) {
            builder.setTicker(notification.getContentTitle(GcmIntentService.this,false));
        }

        if (notifications.size() == 1) {
            builder.setContentTitle(notification.getContentTitle(GcmIntentService.this,false));
            builder.setContentText(notification.getContentText(GcmIntentService.this));
        } else {
            // With several entries the title is the count-based string; for example, three entries
            // format titleRes with "3", and the text joins the display names with " , ".
            builder.setContentTitle(getString(titleRes,notifications.size() + ""));

            String[] names = new String[notifications.size()];
            for (int i = 0, size = notifications.size(); i < size; ++i) {
                names[i] = notifications.get(i).getDisplayName();
            }

            builder.setContentText(TextUtils.join(" , ", names));

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (Notification n : notifications) {
                inboxStyle.addLine(n.getContentTitle(GcmIntentService.this,true));
            }

            inboxStyle.setBigContentTitle(getString(titleRes, notifications.size() + ""));
            // The count badge and the inbox lines cover every entry, newest last.
            builder.setNumber(notifications.size());
            builder.setStyle(inboxStyle);
        }

        if (!shouldDelay) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        }

        // The avatar is fetched only when a single entry is shown, and the builder is then posted
        // from the callback once the avatar arrives.
        if (!StringUtils.isEmpty(notification.user_avatar) && notifications.size()<=1) {
            pending.set(true);
            ImageRequest request = new ImageRequest(
                notification.user_avatar,
                new AvatarListener(this, pending, builder, requestCode),
                0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new AvatarErrorListener(this, pending, builder, requestCode));

            requestQueue.add(request);
        } else {
            // Clearing the flag stops an avatar request still running for an earlier single entry
            // from posting over this newer notification.
            pending.set(false);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            notificationManager.notify(requestCode, builder.build());
        }

    }

    private void showLiveNotification(final Notification notification, final boolean shouldDelay) {
        // Messages without a sender id and name are ignored.
        if (  TextUtils.isEmpty(notification.user_id) || TextUtils.isEmpty(notification.user_name)) {
            return;
        }

        User user = userApi.getAccount();

        // Nothing is shown unless a full account is signed in, and live messages from the
        // signed-in user are skipped.
        if (user == null
            || TextUtils.isEmpty(user.id)
            || TextUtils.isEmpty(user.token)
            || TextUtils.isEmpty(user.username)
            || TextUtils.equals(notification.user_name, user.username)) {
            return;
        }

        NotificationCompat.Builder builder = createNotificationBuilder(notification,false,2);

        // Live entries group under id 2, with the live message string used for the count title.
        updateGroupNotification(notification,builder,shouldDelay, videoNotifications, R.string.notification_live_message, liveNotificationPending, 2);
    }

    void removeUserNotification(String userId) {
        if (videoNotifications == null || videoNotifications.size() <= 0 || StringUtils.isEmpty(userId)) {
            return;
        }

        // Only the first entry from that user is removed; the loop stops right after, because the
        // list has changed.
        int size = videoNotifications.size();
        for (int i = 0; i < size; ++i) {
            if (TextUtils.equals(videoNotifications.get(i).user_id, userId)) {
                videoNotifications.remove(i);

                // With no entries left the live notification is cancelled. Otherwise it is rebuilt
                // silently from the first remaining entry, which updateGroupNotification moves to
                // the end of the list.
                switch (videoNotifications.size()) {
                    case 0:
                        notificationManager.cancel(2);
                        break;
                    default:
                        showLiveNotification(videoNotifications.get(0), true);
                        break;
                }

                break;
            }
        }
    }

    private void showPickNotification(Notification notification) {
        if (TextUtils.isEmpty(notification.cast_token) || TextUtils.isEmpty(notification.cast_title)) {
            return;
        }

        // The low 32 bits of the clock make a fresh id, so each pick gets its own notification
        // instead of replacing the last one.
        int requestCode = (int) System.currentTimeMillis();
        // Extra 0 marks the click as a pick, which the receiver's default branch answers by
        // opening the video.
        NotificationCompat.Builder builder = createNotificationBuilder(notification,false, requestCode,0);

        // Overwrites the message's own title and description. onStartCommand stores this same
        // object afterwards, so the saved row holds these texts.
        notification.title = notification.cast_title;
        notification.description = getString(R.string.notification_pick_message);

        if (!TextUtils.isEmpty(notification.title)) {
            builder.setContentTitle(notification.title);
            builder.setTicker(notification.title);
        }
        if (!TextUtils.isEmpty(notification.description)) {
            builder.setContentText(notification.description);
        }
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationManager.notify(requestCode, builder.build());
    }

    /**
     * Unlike live and like messages, follow messages need no signed-in account.
     */
    private void showFollowNotification(final Notification notification, final boolean shouldDelay) {
        if (TextUtils.isEmpty(notification.user_id) || TextUtils.isEmpty(notification.user_name) ) {
            return;
        }

        NotificationCompat.Builder builder = createNotificationBuilder(notification,false,3);

        updateGroupNotification(notification,builder,shouldDelay,followNotifications,R.string.notification_follow_message,followNotificationPending,3);
    }

    private void showLikeNotification(final Notification notification, final boolean shouldDelay) {
        if (TextUtils.isEmpty(notification.user_id) || TextUtils.isEmpty(notification.user_name)) {
            return;
        }

        User user = userApi.getAccount();

        if (user == null
                || TextUtils.isEmpty(user.id)
                || TextUtils.isEmpty(user.token)
                || TextUtils.isEmpty(user.username)
                || TextUtils.equals(notification.user_name, user.username)) {
            return;
        }

        NotificationCompat.Builder builder = createNotificationBuilder(notification,false,4);

        updateGroupNotification(notification,builder,shouldDelay,likeNotifications,R.string.notification_like_message,likeNotificationPending,4);
    }

    /**
     * Created with the service, registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver notificationReceiver = new NotificationActionReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("NOTIFICATION_DELETED");
        notificationFilter.addAction("NOTIFICATION_CLICKED");
        notificationFilter.addAction("NOTIFICATION_PLAYED");
        // The receiver is registered at runtime, so it hears these broadcasts only while the
        // service exists.
        registerReceiver(notificationReceiver, notificationFilter);
        userApi = new UserAPI(this);
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flags first keeps any avatar response that still arrives from posting a
        // notification.
        liveNotificationPending.set(false);
        followNotificationPending.set(false);
        likeNotificationPending.set(false);
        unregisterReceiver(notificationReceiver);
        requestQueue.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, carries no message to handle.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Error and deleted types are only logged; unknown types and empty extras are passed over.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                LogUtils.error("[GcmIntentService]", extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                LogUtils.warn("[GcmIntentService]", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Notification notification = new Notification(extras);

                if (notification.isLink()) {
                    showLinkNotification(notification);

                } else if (notification.isLive()) {
                    showLiveNotification(notification, false);

                } else if (notification.isPick()) {
                    showPickNotification(notification);
                } else if (notification.isFollow()) {
                    showFollowNotification(notification, false);
                } else if (notification.isLike()) {
                    showLikeNotification(notification, false);
                }

                // Every message of the message type is stored, whichever kind it is and even when
                // nothing was shown.
                NotificationProvider.insert(this, notification);

            }
        }

        // Reached for every non-null intent, so the wakeful start by GcmBroadcastReceiver is
        // completed even for errors and unknown types.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the clicked, deleted and played broadcasts for the service's notifications.
     */
    static class NotificationActionReceiver extends BroadcastReceiver {
        final GcmIntentService service;

        NotificationActionReceiver(GcmIntentService service) {
            this.service = service;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts not addressed to this package through setPackage are ignored.
            if (intent == null || context == null || !TextUtils.equals(intent.getPackage(), context.getPackageName())) {
                return;
            }

            String action = intent.getAction();

            if ("NOTIFICATION_PLAYED".equals(action)) {
                // A played broadcast needs no nonce; it drops that user's live entry.
                service.removeUserNotification(intent.getStringExtra("userId"));
            } else {
                if (!TextUtils.equals(intent.getStringExtra("nonce"), GcmIntentService.NOTIFICATION_NONCE)) {
                    return;
                }

                // A missing request code is treated as the live notification.
                int requestCode = intent.getIntExtra("requestCode", 2);
                // Cancelled first, on both a click and a dismissal.
                service.notificationManager.cancel(requestCode);

                switch (requestCode) {
                    case 2:
                        // A single live entry plays that cast directly, and more than one opens
                        // the notification list. Both a click and a dismissal clear the list.
                        if ("NOTIFICATION_CLICKED".equals(action)) {
                            if (service.videoNotifications.size() == 1) {
                                VideoPlayerActivity.startWithToken(context, service.videoNotifications.get(0).cast_token);
                            } else {
                                NotificationActivity.startNewTask(context);
                            }
                        }

                        service.videoNotifications.clear();
                        break;

                    case 3:
                        if ("NOTIFICATION_CLICKED".equals(action)) {
                            if (service.followNotifications.size() == 1) {
                                Notification notification = service.followNotifications.get(0);
                                if(notification != null){
                                    // A single follow opens the follower's profile.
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
                                // The token comes from the intent rather than the list; with a
                                // single like it is that like's token.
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
                        // Pick notifications arrive here under their clock-based ids; only a click
                        // on one marked with extra 0 opens its video.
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

    /**
     * Avatar result for a single-entry group notification: posts the builder with the bitmap under
     * notificationId, unless pending was cleared in the meantime.
     */
    static class AvatarListener implements Response.Listener<Bitmap> {
        final GcmIntentService service;
        final AtomicBoolean pending;
        final NotificationCompat.Builder builder;
        final int notificationId;

        AvatarListener(GcmIntentService service, AtomicBoolean pending, NotificationCompat.Builder builder, int notificationId) {
            this.service = service;
            this.pending = pending;
            this.builder = builder;
            this.notificationId = notificationId;
        }

        @Override
        public void onResponse(Bitmap bitmap) {
            if (pending.get()) {
                pending.set(false);

                // A null or recycled bitmap falls back to the launcher icon.
                if (bitmap != null && !bitmap.isRecycled()) {
                    builder.setLargeIcon(bitmap);
                } else {
                    builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher));
                }

                service.notificationManager.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Posts the notification with the launcher icon when the avatar fails to load, under the same
     * pending check as AvatarListener.
     */
    static class AvatarErrorListener implements Response.ErrorListener {
        final GcmIntentService service;
        final AtomicBoolean pending;
        final NotificationCompat.Builder builder;
        final int notificationId;

        AvatarErrorListener(GcmIntentService service, AtomicBoolean pending, NotificationCompat.Builder builder, int notificationId) {
            this.service = service;
            this.pending = pending;
            this.builder = builder;
            this.notificationId = notificationId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (pending.get()) {
                pending.set(false);

                builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher));

                service.notificationManager.notify(notificationId, builder.build());
            }
        }
    }
}
