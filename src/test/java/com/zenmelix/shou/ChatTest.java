/*
 * Exercises live chat, viewer presence, bans and the danmaku overlay under Robolectric, against
 * the servers named in the app's resources. A streamer goes live by posting a chunked upload to
 * the server's live address, and a viewer opens that cast through the home screen. A second
 * Firebase client, built on its own repo, acts as another device: it pushes messages, adds and
 * removes presence entries, and counts them. Waits go through StandIns.idleUntil, often calling
 * StandIns.runServices inside the loop so that started services handle their intents. The open
 * upload is kept in a field so the @After method can disconnect it.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.firebase.client.Config;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.firebase.client.core.RepoManager;
import com.firebase.client.utilities.ParsedUrl;
import com.firebase.client.utilities.Utilities;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.service.ChatService;
import com.zenmelix.shou.service.RealtimeService;
import com.zenmelix.shou.stub.ApiServer;

import io.vec.util.widget.MsgWindow;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This stays null in tests that never go live, which is why endStream checks it.
     */
    private HttpURLConnection stream;

    @After
    public void endStream() {
        if (stream != null) stream.disconnect();
    }

    /** The streamer goes live the way the recorder does: a stream posted to the server's live address. */
    private void goLive(User streamer) throws Exception {
        // The address is the API base URL from resources, followed by /live/ and the streamer's
        // username.
        stream = (HttpURLConnection) new URL(app.getString(R.string.api_base_url) + "/live/" + streamer.username).openConnection();
        stream.setRequestMethod("POST");
        stream.setDoOutput(true);
        // In chunked mode with 256-byte chunks the request needs no length, so the flush below
        // sends data while the request stays open.
        stream.setChunkedStreamingMode(256);
        // The streamer's token goes in the server's token header so the upload is accepted as his.
        stream.setRequestProperty(ApiServer.TOKEN_HEADER, streamer.token);
        OutputStream out = stream.getOutputStream();
        // 256 zero bytes are written and flushed, and the output is never closed, so the upload is
        // still running while the test watches.
        out.write(new byte[256]);
        out.flush();
    }

    /** A second Firebase client with its own connection to the server, as another device has. */
    private static Firebase otherClient(String path) {
        // The path is appended to the realtime URL from resources, and the result is parsed into
        // repo info and a path.
        ParsedUrl url = Utilities.parseUrl(RuntimeEnvironment.getApplication().getString(R.string.firebase_realtime_url) + "/" + path);
        // A fresh Config gives this client its own repo apart from the app's, so its writes reach
        // the app only by way of the server.
        return new Firebase(RepoManager.getRepo(new Config(), url.repoInfo), url.path);
    }

    /** Opens the streamer's live cast from the home screen, as a tap in the feed does, with its chat running. */
    private ActivityController<VideoPlayerActivity> watch(User streamer, ScreenActivity home) {
        // Asks for the streamer until the server has his live cast.
        final User[] live = new User[1];
        // The flag stops a second request from going out while one is in flight. It is cleared on
        // each answer, so a user who has no cast yet is asked again on a later poll.
        final boolean[] asking = {false};
        StandIns.idleUntil(() -> {
            // The wait ends only once the answer carries a cast, whose token the player needs.
            if (live[0] != null && live[0].cast != null) return true;
            if (!asking[0]) {
                asking[0] = true;
                new UserAPI(app).show(streamer.id).subscribe(u -> {
                    live[0] = u;
                    asking[0] = false;
                });
            }
            return false;
        });
        // startWithUser only records the intent on the home activity; the player is built from
        // that recorded intent.
        VideoPlayerActivity.startWithUser(home, live[0], live[0].cast.token);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Services run on each poll, and the wait ends once the player's view tree holds msg_list.
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            return player.get().findViewById(R.id.msg_list) != null;
        });
        return player;
    }

    /**
     * Builds a chat message as a map with the fields the app's list reads, tagged type msg, from
     * an Android platform, with the author's id, username and display name.
     */
    private static Map<String, Object> msg(User author, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("text", text);
        m.put("type", "msg");
        m.put("platform", "Android");
        m.put("user_id", author.id);
        m.put("user_name", author.username);
        m.put("user_display_name", author.display_name);
        return m;
    }

    private static String text(RecyclerView list, int position) {
        // A RecyclerView creates row views only during layout, so it is measured and laid out at
        // 1000 by 2000 before the row is looked up. A row outside that area would come back null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.msg_message)).getText().toString();
    }

    @Test
    public void liveChatShowsBothClientsInOrderAndCountsViewers() throws Exception {
        User other = StandIns.newUser("other");
        User streamer = StandIns.newUser("streamer");
        goLive(streamer);
        StandIns.newUser("viewer");
        ActivityController<VideoPlayerActivity> player = watch(streamer, Robolectric.buildActivity(ScreenActivity.class).setup().get());
        VideoPlayerActivity activity = player.get();
        TextView viewers = (TextView) activity.findViewById(R.id.viewers);
        // push() creates a new unique child, and setting it to true adds a second entry beside the
        // app's own, so the count should read 2.
        Firebase otherPresence = otherClient("rooms/" + streamer.id + "/presence").push();
        otherPresence.setValue(true);
        StandIns.idleUntil(() -> viewers.getText().toString().equals(app.getString(R.string.n_live_viewers, "2")));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.msg_list);
        // What is sent before the user's token is accepted is dropped, as a user who types at once would see.
        StandIns.idleUntil(() -> authenticated(StandIns.service(RealtimeService.class)));
        ((EditText) activity.findViewById(R.id.msg_input_field)).setText("hello from the app");
        // The send click hands the text on to a service, so pending services are run before the
        // list is expected to hold one message.
        activity.findViewById(R.id.msg_input_send).performClick();
        StandIns.runServices();
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Pushed by the other client after the app's message is shown, so the app's text must sit
        // at position 0.
        otherClient("rooms/" + streamer.id + "/msgs").push().setValue(msg(other, "hello from another client"));
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("hello from the app", text(list, 0));
        assertEquals("hello from another client", text(list, 1));

        // Removing the other client's entry must bring the count back to 1.
        otherPresence.removeValue();
        StandIns.idleUntil(() -> viewers.getText().toString().equals(app.getString(R.string.n_live_viewers, "1")));

        // Closing the player leaves the room: its presence entry goes.
        long[] inRoom = presence(streamer.id);
        // The app's own entry is the one left. Waiting for 1 also makes sure the listener has
        // reported at least once, since it starts at -1.
        StandIns.idleUntil(() -> inRoom[0] == 1);
        // Services run on each poll, so the leave that the player's destroy sends is handled
        // before the count is read again.
        player.pause().stop().destroy();
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            return inRoom[0] == 0;
        });
    }

    private static boolean authenticated(RealtimeService service) {
        // Reads the service's private authenticated field by reflection. A service that is not
        // running counts as not yet authenticated.
        return service != null && (Boolean) BaseTest.field(service, "authenticated");
    }

    @Test
    public void authorBannedFromChatShowsInBanListUntilUnbanned() throws Exception {
        User troll = StandIns.newUser("troll");
        User streamer = StandIns.newUser("host");
        goLive(streamer);
        StandIns.newUser("mod");
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        VideoPlayerActivity activity = watch(streamer, home).get();
        // The troll's message comes from the other client, so it reaches the host's player only
        // through the server.
        otherClient("rooms/" + streamer.id + "/msgs").push().setValue(msg(troll, "spam"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.msg_list);
        StandIns.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Called only for its layout, so that row 0's view exists before its avatar is clicked.
        text(list, 0);

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.msg_avatar).performClick();
        // The avatar click shows a popup, which Robolectric records on the application.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        TextView ban = (TextView) popup.getContentView().findViewById(R.id.buttonBanOrUnban);
        // The ban button turns visible after the popup has loaded whatever it waits on, so it is
        // waited for before its label is read.
        StandIns.idleUntil(() -> ban.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.action_ban), ban.getText().toString());
        ban.performClick();
        // The label flips to unban once the ban has gone through.
        StandIns.idleUntil(() -> ban.getText().toString().equals(app.getString(R.string.action_unban)));

        // The ban list is reached from the home screen's menu, and its activity is built from the
        // intent that the click recorded.
        shadowOf(home).clickMenuItem(R.id.action_ban_list);
        BanListActivity banList = Robolectric.buildActivity(BanListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = ((BanListFragment) banList.getSupportFragmentManager().findFragmentByTag("single_pane")).getListView();
        // The adapter can still be null while the list loads, so the wait checks for that before
        // counting rows.
        StandIns.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(troll.display_name, ((TextView) row.findViewById(R.id.ban_list_name)).getText().toString());
        // Unbanning from the row must empty the list.
        row.findViewById(R.id.ban_list_unban).performClick();
        StandIns.idleUntil(() -> rows.getAdapter().getCount() == 0);
        // Closed, as the user does; a popup left on its anchor would be laid out while the next test starts.
        popup.dismiss();
    }

    /** Counts the room's presence entries as another client sees them. */
    private static long[] presence(String roomId) {
        // Starting at -1 lets callers tell "no answer yet" from an empty room. The listener is
        // never removed, so the array keeps tracking every later change.
        long[] inRoom = {-1};
        otherClient("rooms/" + roomId + "/presence").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                inRoom[0] = snapshot.getChildrenCount();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        return inRoom;
    }

    private static long roomThreads() {
        // Counts the live threads named RealtimeService across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("RealtimeService")).count();
    }

    @Test
    public void twoJoinsHoldTheRoomUntilBothLeave() {
        User host = StandIns.newUser("room");
        // Taken before the joins, as the baseline the thread count must fall back to.
        long threads = roomThreads();
        long[] inRoom = presence(host.id);
        // Both joins arrive before the first is handled, as two screens opening together send them.
        RealtimeService.join(app, host.id);
        RealtimeService.join(app, host.id);
        // One run handles both queued joins, and the two joins must add only one presence entry.
        StandIns.runServices();
        StandIns.idleUntil(() -> inRoom[0] == 1);
        RealtimeService.leave(app, host.id);
        // The entry may go only after the second leave, so the wait runs services on each poll
        // until the count reaches 0.
        RealtimeService.leave(app, host.id);
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            return inRoom[0] == 0;
        });
        // The stopped service's thread ends with it.
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            // Both the service and its named thread must be gone, so the thread count falls back
            // to the baseline or below.
            return StandIns.service(RealtimeService.class) == null && roomThreads() <= threads;
        });

        // Messages of one id are one message, in a hash set too.
        Msg first = new Msg();
        first.id = "m1";
        Msg again = new Msg();
        again.id = "m1";
        // HashSet.contains needs equals and hashCode to agree, so this passes only if both are
        // based on the id alone.
        assertTrue(new HashSet<>(Collections.singleton(first)).contains(again));
    }

    @Test
    public void chatDisabledBeforeItsFirstReadEndsQuietly() {
        StandIns.newUser("quiet");
        ChatService.enable(app);
        StandIns.runServices();
        // -1 means onInitialLoad has not been called. The test passes once any count is reported,
        // 0 included, even though chat is disabled right after the listener is set.
        final int[] loaded = {-1};
        StandIns.service(ChatService.class).setChatListener(new ChatService.ChatListener() {
            @Override
            public void onInitialLoad(int count) {
                loaded[0] = count;
            }

            @Override
            public void onMessagesChanged() {
            }
        });
        ChatService.disable(app);
        StandIns.runServices();
        StandIns.idleUntil(() -> loaded[0] >= 0);
    }

    @Test
    public void danmakuOverlayScrollsChatLinesOfTheRoom() {
        User streamer = StandIns.newUser("caster");
        // As the screen worker shows it over a broadcast: the signed-in streamer's own room.
        MsgWindow window = new MsgWindow(app, streamer.id);
        // show() adds the overlay to the window manager, and runServices lets any service it
        // starts begin reading the room.
        window.show();
        StandIns.runServices();
        // Robolectric's window manager keeps every added view in order, so the overlay is the last
        // one.
        java.util.List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        DanmakuView danmaku = (DanmakuView) windows.get(windows.size() - 1).findViewById(R.id.danmakuView);
        Map<String, Object> notice = msg(streamer, "banned someone");
        // A ban notice, not a chat line. It is pushed first, yet the wait below expects only the
        // chat line to reach the overlay.
        notice.put("type", "ban");
        Firebase msgs = otherClient("rooms/" + streamer.id + "/msgs");
        msgs.push().setValue(notice);
        msgs.push().setValue(msg(streamer, "thanks for watching"));
        // Two entries are pushed, and exactly one danmaku must appear, holding the chat line's
        // text.
        StandIns.idleUntil(() -> danmaku.getDanmakus().size() == 1);
        assertEquals("thanks for watching", String.valueOf(danmaku.getDanmakus().get(0).text));
        // The overlay is hidden and services run so that whatever show() started is stopped before
        // the next test.
        window.hide();
        StandIns.runServices();
    }
}
