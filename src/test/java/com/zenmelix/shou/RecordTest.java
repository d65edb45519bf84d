/*
 * Robolectric tests run recording and live broadcasting from the home screen's buttons through
 * RecordActivity, ScreenWorkerService and the overlay windows, and check the app blacklist of the
 * accessibility service. Each record test opens RecordActivity from a home button, then answers
 * its capture consent request through answer, which on RESULT_OK passes the projection token built
 * by consent. StandIns.runServices follows each step that starts or stops a service. Overlays are
 * found in Robolectric's window manager shadow by view id, and server state is checked through
 * UserAPI and StandIns.api().
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.Surface;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.service.BubbleService;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.ShouAccessibilityService;

import io.vec.ngl.media.MediaProfile;
import io.vec.util.IOUtils;
import io.vec.util.kv.Session;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /** What the system's capture consent hands back: a projection token (the system's side is played here). */
    private static Intent consent() {
        try {
            // IMediaProjection is a hidden interface, so it is loaded by name and implemented with
            // a dynamic proxy.
            Class<?> type = Class.forName("android.media.projection.IMediaProjection");
            // Each proxied method returns its type's zero value, read from a new one-element
            // array: 0 for int, false for boolean. Void and object methods return null.
            Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                    (p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                            ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null);
            Bundle extras = new Bundle();
            // The binder answers queryLocalInterface with the proxy, so code that turns the binder
            // into IMediaProjection gets it in process, without IPC.
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder() {
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    return (IInterface) projection;
                }
            });
            return new Intent().putExtras(extras);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a record button of the home screen and opens the screen it starts. */
    private static RecordActivity open(ScreenActivity home, int button) {
        home.findViewById(button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
    }

    /** Answers every capture consent prompt the screen asked for. */
    private static void answer(RecordActivity activity, int result) {
        int asked = 0;
        // Drains every start-for-result the screen recorded, feeding each back with its own
        // request code; consent data goes with RESULT_OK only, null otherwise.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; asked++) {
            activity.onActivityResult(r.requestCode, result, result == Activity.RESULT_OK ? consent() : null);
        }
        // At least one prompt must have been asked for, or the screen never reached consent.
        assertTrue(asked > 0);
        StandIns.idleUntil(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordFromHomeMakesAFileThatTheMediaTabLists() {
        StandIns.newUser("rec");
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Files present before recording, used later to pick out the new one.
        List<File> before = Arrays.asList(IOUtils.listFiles(Settings.getRecordingDir(home)));
        RecordActivity record = open(home, R.id.screen_fab_record);
        answer(record, Activity.RESULT_OK);
        StandIns.runServices();

        // The phone is turned: "follow the screen" (the default) encodes it in landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        record.findViewById(R.id.record_button).performClick();
        StandIns.runServices();
        StandIns.idleUntil(() -> text(record, R.id.record_status).equals(record.getString(R.string.msg_recording)));
        // The service's private mediaProfile shows the encoding size: a width above the height
        // means landscape.
        MediaProfile profile = ReflectionHelpers.getField(StandIns.service(ScreenWorkerService.class), "mediaProfile");
        assertTrue(profile.getVideoWidth() > profile.getVideoHeight());
        // The recording is a file in the recording folder that grows while it runs.
        String dir = Settings.getRecordingDir(record);
        // Both a new file and a non-empty first file must appear before recording is stopped.
        StandIns.idleUntil(() -> IOUtils.listFiles(dir).length > before.size() && IOUtils.listFiles(dir)[0].length() > 0);

        record.findViewById(R.id.record_button).performClick();
        StandIns.idleUntil(() -> text(record, R.id.record_status).equals(record.getString(R.string.msg_not_recording)));
        // -1 is the recording type once nothing records.
        assertEquals(-1, ScreenWorkerService.getRecordingType(record));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        StandIns.idleUntil(() -> true);
        MediaFragment media = null;
        // Tab 2 holds the media list; the MediaFragment is found among the manager's fragments,
        // keeping the last match.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MediaFragment) {
                media = (MediaFragment) f;
            }
        }
        assertNotNull(media);
        ListView list = media.getListView();
        assertEquals(before.size() + 1, list.getCount());
        // The new recording is expected as the list's last item.
        File file = (File) list.getItemAtPosition(list.getCount() - 1);
        assertFalse(before.contains(file));
        assertEquals(dir, file.getParent());
        assertTrue(file.length() > 0);

        // Signing out ends a recording as the notification's quit button does.
        record.findViewById(R.id.record_button).performClick();
        StandIns.runServices();
        StandIns.idleUntil(() -> text(record, R.id.record_status).equals(record.getString(R.string.msg_recording)));
        AccountActivity.signOut(home);
        // Sign-out stops the recording through the service, so services run on each check.
        StandIns.idleUntil(() -> { StandIns.runServices(); return text(record, R.id.record_status).equals(record.getString(R.string.msg_not_recording)); });
    }

    @Test
    public void broadcastGoesLiveInThePickedRegionAndStops() {
        User user = StandIns.newUser("live");
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        RecordActivity record = open(home, R.id.screen_fab_broadcast);
        answer(record, Activity.RESULT_OK);
        StandIns.runServices();
        // The share button marks the screen before going live.
        assertNotNull(record.findViewById(R.id.btn_share));

        // The live settings: pick the second region.
        PreferenceFragment settings = (PreferenceFragment) record.getFragmentManager()
                .findFragmentById(R.id.live_settings_container);
        android.preference.Preference server = settings.findPreference("pref_key_misc_server");
        // The preference's own click listener opens the dialog of regions.
        server.getOnPreferenceClickListener().onPreferenceClick(server);
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String[] values = record.getResources().getStringArray(R.array.server_region_values);
        // Item 1 is the second region; its entry in server_region_values is what gets stored.
        shadowOf(dialog).clickOnItem(1);
        StandIns.idleUntil(() -> true);
        assertEquals(values[1], Settings.getServerRegion(record));

        record.findViewById(R.id.btn_share).performClick();
        StandIns.idleUntil(() -> { StandIns.runServices(); return record.findViewById(R.id.streaming_status) != null
                && text(record, R.id.streaming_status).equals(record.getString(R.string.msg_live)); });
        // The live screen takes the share screen's place, and its dialog goes with it.
        assertNull(record.findViewById(R.id.btn_share));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Recording type 2 while broadcasting live.
        assertEquals(2, ScreenWorkerService.getRecordingType(record));
        assertTrue(show(user).cast.live);
        // The stub server keeps the region each stream used, checked against the pick.
        assertEquals(values[1], StandIns.api().streamRegion(user.username));

        // A tap on the live bubble shows the floating chat; a second tap, or its close button, hides it.
        View bubble = overlay(R.id.floating_avatar);
        bubble.performClick();
        assertNotNull(overlay(R.id.msg_list_panel_close));
        bubble.performClick();
        assertNull(overlay(R.id.msg_list_panel_close));
        bubble.performClick();
        // overlay returns the whole window, so the close button is then found inside it.
        overlay(R.id.msg_list_panel_close).findViewById(R.id.msg_list_panel_close).performClick();
        assertNull(overlay(R.id.msg_list_panel_close));
        // A fourth tap leaves the chat open, so stopping the stream has to remove it.
        bubble.performClick();

        record.findViewById(R.id.streaming_stop).performClick();
        StandIns.idleUntil(() -> text(record, R.id.streaming_status).equals(record.getString(R.string.msg_finished_sharing)));
        User after = show(user);
        // After stopping, the user has no cast, or a cast that is not live.
        assertTrue(after.cast == null || !after.cast.live);
        // The bubble goes, and its chat with it.
        assertNull(overlay(R.id.floating_avatar));
        assertNull(overlay(R.id.msg_list_panel_close));
    }

    @Test
    public void refusedConsentShowsNoPermissionAndRetryOpensTheSameScreen() {
        StandIns.newUser("deny");
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        RecordActivity record = open(home, R.id.screen_fab_record);
        answer(record, Activity.RESULT_CANCELED);
        // Refusal swaps in NoPermissionFragment, titled after the record action.
        assertTrue(record.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof NoPermissionFragment);
        assertEquals(record.getString(R.string.activity_screen_fab_record), text(record, R.id.no_permission_title));

        record.findViewById(R.id.no_permission_retry).performClick();
        Intent again = shadowOf(record).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), again.getComponent().getClassName());
        // The retry restarts the same screen with record_type 1.
        assertEquals(1, again.getIntExtra("record_type", -1));
    }

    @Test
    public void blacklistAndSwitchOfTheAppsScreenDecideWhenTheServiceHidesTheCapture() {
        Application app = RuntimeEnvironment.getApplication();
        // buildService creates the service without binding it, so onServiceConnected is called by
        // reflection.
        ShouAccessibilityService service = Robolectric.buildService(ShouAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        // Stores recording type 0 in the session, a value other than the -1 of no recording.
        new Session(app).putInt("ScreenWorkerService:RecordingType", 0);
        AccessibilityAppsActivity apps = Robolectric.buildActivity(AccessibilityAppsActivity.class).setup().get();
        assertEquals(View.VISIBLE, apps.getSwitch().getVisibility());
        assertTrue(apps.getSwitch().isChecked());
        // Overlay windows before any banner, as a baseline.
        int windows = windows();

        // The default list protects from the first start.
        assertEquals("com.zenmelix.shou.action.block_screen", event(service, "com.android.settings"));
        assertEquals("com.zenmelix.shou.action.resume_screen", event(service, app.getPackageName()));
        ListView list = (ListView) apps.findViewById(R.id.apps_list);
        // The list holds one row; clicking it makes the app's own package blocked too.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("com.zenmelix.shou.action.block_screen", event(service, app.getPackageName()));
        StandIns.runServices();
        // The block adds exactly one window, the privacy banner.
        StandIns.idleUntil(() -> windows() == windows + 1);
        // The capture ends (ScreenWorkerService stops BubbleService): the banner goes too.
        BubbleService.stopBubbleService(app);
        StandIns.runServices();
        assertEquals(windows, windows());

        // Turning the switch off disables the list and lets the app's package through again.
        apps.getSwitch().setChecked(false);
        StandIns.idleUntil(() -> true);
        assertFalse(list.isEnabled());
        assertEquals("com.zenmelix.shou.action.resume_screen", event(service, app.getPackageName()));
    }

    /** An app comes to the front; returns the block or resume broadcast the service sent, if any. */
    private static String event(ShouAccessibilityService service, String packageName) {
        // The broadcast log is cleared first, so only this event's broadcasts are read.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The first action ending in _screen, block or resume, is returned; null if none was
            // sent.
            if (sent.getAction().endsWith("_screen")) {
                return sent.getAction();
            }
        }
        return null;
    }

    /** The windows shown over the screen, the privacy banner among them. */
    private static int windows() {
        // Counts every view added through the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews().size();
    }

    /** The window shown over other apps that holds this view id, or null. */
    private static View overlay(int id) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(id) != null) {
                return window;
            }
        }
        return null;
    }

    private static User show(User user) {
        final User[] out = new User[1];
        // Same wait as in the player tests: the first non-null user ends it.
        new UserAPI(RuntimeEnvironment.getApplication()).show(user.id).subscribe(u -> out[0] = u);
        StandIns.idleUntil(() -> out[0] != null);
        return out[0];
    }
}
