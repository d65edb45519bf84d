/*
 * Robolectric tests drive the cast player end to end against a stub API server. A feed tap or a
 * cast token opens VideoPlayerActivity, whose VideoPlayerFragment and info fragment are then
 * worked by clicks and seek-bar calls, and the server's copy of the cast is read back to check the
 * result. The helpers share one pattern: start something asynchronous, then wait with
 * StandIns.idleUntil until the expected state shows. A player only reaches PLAYING after
 * awaitPlaying gives its texture view a surface, so every test that checks playback calls it
 * first. The live tests keep a chunked POST open as the stream, and must close it and read its
 * response to end the broadcast.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmelix.shou.VideoPlayerFragment.State;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.service.RealtimeService;
import com.zenmelix.shou.stub.ApiServer;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import io.vec.util.TimeUtils;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Subscribes once and keeps the value in a one-slot array, since a lambda cannot assign a
     * local. The wait ends only once a non-null value has arrived, and the subscribe call passes
     * no error handler.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(rx.Observable<T> call) {
        final Object[] out = new Object[1];
        call.subscribe(value -> out[0] = value);
        StandIns.idleUntil(() -> out[0] != null);
        return (T) out[0];
    }

    private static Cast fetch(String token) {
        // Reads the server's current copy of a cast, so likes and hates are checked where they are
        // stored and not only on screen.
        return await(new CastAPI(RuntimeEnvironment.getApplication()).show(token));
    }

    /** Opens the home screen's feed and taps the first cast that matches. */
    private static ActivityController<VideoPlayerActivity> tapInFeed(Predicate<Cast> which) {
        // setup() runs the home screen through create, start and resume so its feed fragment
        // exists; the feed is taken as the first fragment of the support manager.
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        FeedFragment feed = (FeedFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The feed fills asynchronously, so items are read only once at least one is there.
        StandIns.idleUntil(() -> feed.getCount() > 0);
        // Scans from position 0 for the first cast the predicate accepts; the same index is then
        // passed as both the position and the id of the click.
        int position = 0;
        while (!which.test(feed.getItem(position))) {
            position++;
        }
        ((GridView) feed.getView().findViewById(android.R.id.list)).performItemClick(null, position, position);
        // Under Robolectric the click only records the started intent, which is checked and then
        // used to build the player activity.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    /** The user goes live as the recorder does, with a known app in front. */
    private static HttpURLConnection goLive(User streamer) throws Exception {
        // The query names the app shown as running during the stream; the base URL is the one the
        // app's own API calls use.
        HttpURLConnection stream = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.api_base_url) + "/live/" + streamer.username
                + "?app_package_name=com.example.racingkart&app_label=Racing+Kart").openConnection();
        stream.setRequestMethod("POST");
        stream.setDoOutput(true);
        // Chunked mode lets the body go out while the request stays open, so the broadcast lasts
        // until the output is closed and the response is read; each 256-byte write fills exactly
        // one chunk.
        stream.setChunkedStreamingMode(256);
        // The user's token in the stub server's header makes the stream belong to that user.
        stream.setRequestProperty(ApiServer.TOKEN_HEADER, streamer.token);
        return stream;
    }

    /** The NOTIFICATION_PLAYED broadcasts sent so far. */
    private static List<Intent> played() {
        List<Intent> out = new ArrayList<>();
        // The shadow application keeps every broadcast sent in this test in send order, so get(0)
        // on the result is the earliest.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("NOTIFICATION_PLAYED".equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    /** Once the player is built its texture view gets a surface, as on a device once it is drawn. */
    private static void awaitPlaying(VideoPlayerActivity activity) {
        VideoPlayerFragment fragment = activity.mPlayerFragment;
        // Waits for the fragment's player field first, then calls the texture listener with a new
        // SurfaceTexture and a 640 by 360 size, and waits for PLAYING.
        StandIns.idleUntil(() -> fragment.player != null);
        fragment.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        StandIns.idleUntil(() -> fragment.getState() == State.PLAYING);
    }

    private static void click(VideoPlayerActivity activity, int id) {
        // Ids are looked up in the info fragment's view, which holds the like, hate and app
        // buttons.
        activity.mInfoFragment.getView().findViewById(id).performClick();
    }

    private static String text(VideoPlayerActivity activity, int id) {
        return ((TextView) activity.mInfoFragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * Picks a feed cast that has an app, so the app button has a package to open, and whose stage
     * is not 1.
     */
    @Test
    public void feedTapPlaysTheCastAndLikeCountsOnTheServer() {
        StandIns.newUser("viewer");
        ActivityController<VideoPlayerActivity> controller = tapInFeed(c -> c.stage != 1 && c.app != null);
        VideoPlayerActivity activity = controller.get();
        awaitPlaying(activity);
        Cast cast = activity.mCast;
        VideoPlayerFragment player = activity.mPlayerFragment;
        // The playlist lists one 4 s segment per 4 s of the cast, at least one.
        int durationMs = (int) Math.max(1, Math.ceil(cast.video_duration / 4)) * 4000;
        // For example a 0 s cast still gives max(1, 0) = 1 segment, so 4000 ms, and an 8 s cast
        // gives 2 segments, so 8000 ms.
        assertEquals(durationMs, player.seekBar.getMax());
        assertEquals(TimeUtils.formatMillis(durationMs), player.endText.getText().toString());

        // The picture has the cast's size, and turned a quarter it still shows.
        assertEquals(cast.video_width + "x" + cast.video_height, player.videoWidth + "x" + player.videoHeight);
        // A quarter turn must set the rotation to 90 degrees and keep a positive horizontal scale,
        // so the turned picture is not scaled away.
        player.rotateView.performClick();
        assertEquals(90f, player.textureView.getRotation(), 0);
        assertTrue(player.textureView.getScaleX() > 0);

        // Play and pause.
        player.playPause.performClick();
        // Each tap toggles both the fragment's State and the player's play-when-ready flag, so the
        // two are asserted together.
        assertEquals(State.PAUSED, player.getState());
        assertFalse(player.player.getPlayWhenReady());
        player.playPause.performClick();
        assertEquals(State.PLAYING, player.getState());
        assertTrue(player.player.getPlayWhenReady());

        // Seek while paused: the player buffers, then is ready at the new position, still paused
        // until a tap plays it.
        player.playPause.performClick();
        // The seek goes through the bar's own listener in the order a drag fires it: start
        // tracking, move, stop tracking. BUFFERING is expected right after the stop.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(player.seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(durationMs / 2);
        seek.onStopTrackingTouch(player.seekBar);
        assertEquals(State.BUFFERING, player.getState());
        StandIns.idleUntil(() -> player.getState() == State.PAUSED);
        // Half the bar's maximum, e.g. 4000 for an 8000 ms bar, must be the player's exact
        // position.
        assertEquals(durationMs / 2, player.player.getCurrentPosition());
        player.playPause.performClick();
        assertEquals(State.PLAYING, player.getState());
        assertTrue(player.player.getPlayWhenReady());

        // Like, then hate (which takes the like back), then unhate.
        int likes = fetch(cast.token).num_likers;
        int hates = fetch(cast.token).num_haters;
        click(activity, R.id.like);
        // The button's text is the count, so waiting on it waits for the server's answer to reach
        // the screen.
        StandIns.idleUntil(() -> text(activity, R.id.like).equals(String.valueOf(likes + 1)));
        assertTrue(fetch(cast.token).is_liked_by);
        click(activity, R.id.hate);
        StandIns.idleUntil(() -> text(activity, R.id.hate).equals(String.valueOf(hates + 1)));
        // Hating drops the earlier like, so the like count is back where it started.
        assertEquals(likes, fetch(cast.token).num_likers);
        click(activity, R.id.hate);
        StandIns.idleUntil(() -> text(activity, R.id.hate).equals(String.valueOf(hates)));
        assertFalse(fetch(cast.token).is_hated_by);

        // The app button opens the store; back with the game installed, it opens the game.
        assertEquals(activity.getString(R.string.play_store), text(activity, R.id.mAppActionView));
        click(activity, R.id.mAppActionView);
        // With the game not installed, the click opens its store page by market URI.
        assertEquals("market://details?id=" + cast.app.package_name, shadowOf(activity).getNextStartedActivity().getDataString());
        StandIns.install(cast.app.package_name);
        // A pause and resume makes the activity check again; the label is only expected to read
        // play after it.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.play), text(activity, R.id.mAppActionView));
        click(activity, R.id.mAppActionView);
        // Now the click starts an intent aimed at the game's own package.
        assertEquals(cast.app.package_name, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * A bare FragmentActivity hosts the fragment, which is built from a playlist URI alone, with
     * no cast.
     */
    @Test
    public void playerGivenAVideoUriOpens() {
        StandIns.start();
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        VideoPlayerFragment player = VideoPlayerFragment.newInstance(android.net.Uri.parse(
                RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/hls/index.m3u8"));
        // commitNow adds the fragment at once, so its view exists by the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player).commitNow();
        assertNotNull(player.getView());
    }

    @Test
    public void liveCastWaitsForItsStreamThenFollowsItOffAndOnAir() throws Exception {
        // One open POST carries the whole session: the watcher waits, plays, leaves, returns by
        // token, and sees the stream end and start again.
        User streamer = StandIns.newUser("streamer");
        // The cast has no playlist until the stream's first bytes come in.
        HttpURLConnection stream = goLive(streamer);
        // Opening the output connects the request but sends no body yet, so the cast exists on the
        // server without a playlist.
        OutputStream out = stream.getOutputStream();
        try {
            UserAPI users = new UserAPI(RuntimeEnvironment.getApplication());
            // The cast shows on the streamer's profile before any video has arrived.
            StandIns.idleUntil(() -> await(users.show(streamer.id)).cast != null);
            StandIns.newUser("watcher");

            ActivityController<VideoPlayerActivity> controller = tapInFeed(c -> c.user.id.equals(streamer.id));
            VideoPlayerActivity activity = controller.get();
            StandIns.idleUntil(() -> activity.mCast != null);
            // UNKNOWN state and no NOTIFICATION_PLAYED: nothing has played yet.
            assertEquals(State.UNKNOWN, activity.mPlayerFragment.getState());
            assertTrue(played().isEmpty());

            // The player asks again every 2 s until the playlist is there.
            out.write(new byte[256]);
            out.flush();
            // Waits for the server to report a video URL, then moves the main looper's clock 2 s
            // so the player's next check finds it.
            StandIns.idleUntil(() -> fetch(activity.mCast.token).video_url != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            awaitPlaying(activity);
            // Playing a live cast sends NOTIFICATION_PLAYED carrying the streamer's id.
            assertEquals(streamer.id, played().get(0).getStringExtra("userId"));

            // Closed, its chat's room is left; opened again by its token (as from a notification),
            // the room is joined again.
            StandIns.runServices();
            controller.pause().stop().destroy();
            // runServices is called on each check so queued service work keeps running until
            // RealtimeService is no longer there.
            StandIns.idleUntil(() -> {
                StandIns.runServices();
                return StandIns.service(RealtimeService.class) == null;
            });
            List<Boolean> status = new ArrayList<>();
            // Collects every live flag posted on the Otto bus for this streamer while the listener
            // is registered.
            Object listener = new Object() {
                @Subscribe
                public void onLiveChanged(LiveChangedEvent event) {
                    if (event.userId.equals(streamer.id)) status.add(event.live);
                }
            };
            BusProvider.getInstance().register(listener);
            // startWithToken only records the start; the recorded intent builds the second
            // activity.
            VideoPlayerActivity.startWithToken(RuntimeEnvironment.getApplication(), activity.mCast.token);
            VideoPlayerActivity byToken = Robolectric.buildActivity(VideoPlayerActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            awaitPlaying(byToken);
            StandIns.runServices();

            // Off air (the stream ends), then on air again: the server writes the status in the
            // realtime database, the player hears it once and loads the user's live cast anew.
            out.close();
            // Reading the response code finishes the POST, which ends the broadcast on the server.
            stream.getResponseCode();
            StandIns.idleUntil(() -> byToken.mPlayerFragment.getState() == State.OFFLINE);
            assertNull(byToken.mPlayerFragment.player);
            // Exactly one false means the off-air change arrived once; the listener then leaves
            // the bus before the stream restarts.
            assertEquals(1, Collections.frequency(status, false));
            BusProvider.getInstance().unregister(listener);
            stream = goLive(streamer);
            out = stream.getOutputStream();
            out.write(new byte[256]);
            out.flush();
            // Each check moves the clock 2 s, giving the player's periodic lookup a chance to load
            // the new live cast.
            StandIns.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return byToken.mPlayerFragment.player != null;
            });
            awaitPlaying(byToken);
            assertNotNull(byToken.mPlayerFragment.player);
        } finally {
            // Closes whichever stream is current, so a failure partway still ends the broadcast.
            out.close();
            stream.getResponseCode();
        }
    }

    @Test
    public void castDeletedWhileAwayShowsWhyAndCannotBeOpened() throws Exception {
        User owner = StandIns.newUser("owner");
        HttpURLConnection stream = goLive(owner);
        stream.getOutputStream().write(new byte[256]);
        stream.getOutputStream().close();
        // The POST's response body is the created cast as JSON, read here for its token.
        Cast gone = new Gson().fromJson(new InputStreamReader(stream.getInputStream(), "UTF-8"), Cast.class);
        StandIns.newUser("viewer");
        ActivityController<VideoPlayerActivity> controller = tapInFeed(c -> c.token.equals(gone.token));
        VideoPlayerActivity activity = controller.get();
        awaitPlaying(activity);
        VideoPlayerFragment player = activity.mPlayerFragment;
        // A pause, then a play.
        player.playPause.performClick();
        player.playPause.performClick();

        // Away (the player is let go, and its progress timer with it), the owner deletes the cast;
        // back, the playlist is gone.
        java.util.Timer timer = (java.util.Timer) BaseTest.field(player, "seekTimer");
        controller.pause();
        boolean cancelled = false;
        try {
            // java.util.Timer throws IllegalStateException for new tasks once it is cancelled, so
            // a throw proves the pause cancelled it; the 60 s delay keeps the empty task from
            // running otherwise.
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
        } catch (IllegalStateException e) {
            cancelled = true;
        }
        assertTrue("the progress timer still runs", cancelled);
        HttpURLConnection delete = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication()
                .getString(R.string.api_base_url) + "/casts/" + gone.token).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty(ApiServer.TOKEN_HEADER, owner.token);
        // 204 is the server's reply to the delete, which is sent with the owner's token.
        assertEquals(204, delete.getResponseCode());
        controller.resume();
        // On resume the player loads the playlist again, finds it gone, and lands in ERROR with
        // the invalid-data text shown.
        StandIns.idleUntil(() -> player.getState() == State.ERROR);
        assertEquals(activity.getString(R.string.cast_invalid_data_error_text), player.errorText.getText().toString());
        assertEquals(View.VISIBLE, player.errorText.getVisibility());

        // Replay tries again, and fails the same way.
        player.playPause.performClick();
        // The replay tap starts preparing again instead of staying in ERROR.
        assertEquals(State.PREPARING, player.getState());
        StandIns.idleUntil(() -> player.getState() == State.ERROR);

        // Opened by its token (as from a notification), the cast is not found.
        VideoPlayerActivity.startWithToken(RuntimeEnvironment.getApplication(), gone.token);
        ActivityController<VideoPlayerActivity> byToken = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The lookup by token fails and shows the not-found toast; the wait reads the latest
        // toast's text.
        StandIns.idleUntil(() -> activity.getString(R.string.api_error_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // Closed, as the user does; a player with no cast must not stay on the event bus for later tests.
        byToken.pause().stop().destroy();
    }
}
