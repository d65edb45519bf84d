/*
 * Robolectric tests feed push messages to the app as c2dm RECEIVE broadcasts and check the
 * notifications that result, the stored list they fill, and where a tap leads. deliver builds and
 * sends a message and then runs the services it may start, and shown reads a notification back by
 * id. tap fires a notification's content intent and returns the activity intent that it recorded.
 * The tests read id 3 for follows, 4 for likes and 2 for the live group, and played sends the same
 * NOTIFICATION_PLAYED broadcast the player sends.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.route.user.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A push message as Android delivers it: the c2dm RECEIVE broadcast to the app. */
    private void deliver(String type, String userId, String name, String castToken) {
        // With no avatar given, the user JSON carries an empty avatar_url.
        deliver(type, userId, name, castToken, "");
    }

    private void deliver(String type, String userId, String name, String castToken, String avatar) {
        // The package and a category of the app's own package address the broadcast to it. The
        // extras are JSON joined by string concatenation without escaping, so names must hold no
        // quotes; display_name is the upper-cased name, which is why titles read FAN or LIKER.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("type", type)
                .putExtra("user", "{\"id\":\"" + userId + "\",\"username\":\"" + name + "\",\"display_name\":\"" + name.toUpperCase()
                        + "\",\"avatar_url\":\"" + avatar + "\"}")
                .putExtra("cast", "{\"title\":\"" + name + " plays\",\"token\":\"" + castToken + "\"}")
                .putExtra("app", "{\"label\":\"Kart\"}");
        // Idling, then running queued services, then idling again gives the receiver and any
        // service it started the time to post.
        app.sendBroadcast(intent);
        StandIns.idleUntil(() -> true);
        StandIns.runServices();
        StandIns.idleUntil(() -> true);
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into the text null instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Taps the notification and returns the screen it opens. */
    private Intent tap(Notification n) {
        try {
            // A cancelled PendingIntent becomes an AssertionError, so the test fails without
            // declaring a checked exception.
            n.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        StandIns.idleUntil(() -> true);
        return shadowOf(app).getNextStartedActivity();
    }

    private static ListView list(android.app.Activity activity, int count) {
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        // Rows load asynchronously, so this waits until the list holds exactly count of them.
        StandIns.idleUntil(() -> rows.getCount() == count);
        return rows;
    }

    private void played(String userId) {
        // As VideoPlayerActivity sends it once that user's live cast plays.
        app.sendBroadcast(new Intent("NOTIFICATION_PLAYED").setPackage(app.getPackageName()).putExtra("userId", userId));
        StandIns.idleUntil(() -> true);
    }

    @Test
    public void followAndLikeAreShownStoredListedAndOpenProfileOrPlayer() {
        StandIns.newUser("star");
        deliver("follow", "u-fan", "fan", "");
        deliver("like", "u-liker", "liker", "tok-liked");

        // Each kind has its own id, so the follow and the like are shown side by side.
        Notification follow = shown(3);
        assertEquals("FAN", title(follow));
        assertEquals(app.getString(R.string.noti_follow_text), String.valueOf(follow.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Notification like = shown(4);
        assertEquals("LIKER", title(like));

        // Both are stored and listed, newest first.
        NotificationActivity.startNewTask(app);
        // Two rows: the follow and the like.
        ListView rows = list(Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get(), 2);
        TextView first = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.notification_title);
        // Row 0 is the like, the later of the two.
        assertEquals(app.getString(R.string.noti_like_by, "LIKER"), first.getText().toString());
        // A row lists that user's notifications, where a row opens the liked video.
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals("u-liker", details.getStringExtra("user_id"));
        ListView liker = list(Robolectric.buildActivity(NotificationDetailsActivity.class, details).setup().get(), 1);
        liker.performItemClick(null, 0, liker.getItemIdAtPosition(0));
        assertEquals("tok-liked", shadowOf(app).getNextStartedActivity().getStringExtra("token"));

        Intent profile = tap(follow);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u-fan", profile.getStringExtra("userId"));
        // Tapping the follow removes its notification.
        assertNull(shown(3));
        Intent player = tap(like);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("tok-liked", player.getStringExtra("token"));
    }

    /**
     * Counts live threads that are Volley NetworkDispatchers across the whole JVM.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void avatarsOfFurtherMessagesStartNoNewThreads() {
        StandIns.newUser("idol");
        String avatar = app.getString(R.string.api_base_url) + "/img/ff0000/icon-small.png";
        deliver("follow", "u-fan", "fan", "", avatar);
        // Taken after the first avatar load has started its dispatchers.
        long threads = volleyThreads();
        deliver("like", "u-liker", "liker", "tok-liked", avatar);
        // Waiting for the like to show makes sure its avatar request has run before the counts are
        // compared.
        StandIns.idleUntil(() -> shown(4) != null);
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void liveNotificationsGroupAndPlayedRemovesThatUser() {
        StandIns.newUser("viewer");
        deliver("live", "u-ann", "ann", "tok-ann");
        deliver("live", "u-ben", "ben", "tok-ben");
        // Two live messages merge into one notification whose title gives the count, 2.
        assertEquals(app.getString(R.string.notification_live_message, "2"), title(shown(2)));

        played("u-ann");
        // Once ann's cast has played she leaves the group, and the title names BEN alone.
        assertEquals(app.getString(R.string.noti_live_by, "BEN", ""), title(shown(2)));
        played("u-ben");
        // With both played, the group notification is gone.
        assertNull(shown(2));

        // A tap on a group opens the notification list.
        deliver("live", "u-ann", "ann", "tok-ann");
        deliver("live", "u-ben", "ben", "tok-ben");
        assertEquals(NotificationActivity.class.getName(), tap(shown(2)).getComponent().getClassName());
    }
}
