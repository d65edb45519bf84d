/*
 * UI tests for the signed-in app: the home tabs, the feed and games lists, an app's page, profiles
 * and follower counts, search, the menu on one's own videos and the screens the home menu and
 * buttons open. loaded waits for a support-library list fragment of the given type to have rows,
 * then lays its list out so child rows exist for clicks. rows, home and tab are small lookups
 * shared by the tests. stream creates a video for a user by posting to the live endpoint with the
 * user's token, titles reads the user's videos back with a blocking call, and next is taken from
 * AccountsTest.
 */
package com.zenmelix.shou;

import static com.zenmelix.shou.AccountsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseListFragment;
import com.zenmelix.shou.route.SearchActivity;
import com.zenmelix.shou.route.SearchAppFragment;
import com.zenmelix.shou.route.SearchPlayersFragment;
import com.zenmelix.shou.route.SearchVideosFragment;
import com.zenmelix.shou.route.app.AppActivity;
import com.zenmelix.shou.route.user.FollowingFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.zenmelix.shou.route.user.VideosFragment;

import io.vec.util.widget.FollowButton;
import io.vec.util.widget.PagerSlidingTabStrip;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the signed-in home, app pages, profiles, follows, search and own videos. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** The loaded list fragment of this type in the activity (waits for its rows), laid out. */
    @SuppressWarnings("unchecked")
    static <F extends BaseListFragment<?>> F loaded(final FragmentActivity a, final Class<F> type) {
        // Slot filled by the lambda below once a matching fragment has rows.
        final Object[] found = new Object[1];
        StandIns.idleUntil(() -> {
            // The support library lists no fragments (null) until the screen adds its first one.
            java.util.List<Fragment> added = a.getSupportFragmentManager().getFragments();
            for (Fragment f : added == null ? java.util.Collections.<Fragment>emptyList() : added) {
                // When several added fragments match, the last one with rows is kept.
                if (type.isInstance(f) && ((F) f).getCount() > 0) found[0] = f;
            }
            return found[0] != null;
        });
        AbsListView list = rows((F) found[0]);
        // Raw 1000 and 3000 are measure specs with mode bits 0, that is UNSPECIFIED; the layout
        // then gives the list a 1000 x 3000 box so it creates row views.
        list.measure(1000, 3000);
        list.layout(0, 0, 1000, 3000);
        return (F) found[0];
    }

    static AbsListView rows(Fragment f) {
        return (AbsListView) f.getView().findViewById(android.R.id.list);
    }

    static ScreenActivity home() {
        return Robolectric.buildActivity(ScreenActivity.class).setup().visible().get();
    }

    static String tab(FragmentActivity a, int i) {
        // The strip's first child holds one view per tab; tab i is its i-th child.
        ViewGroup strip = (ViewGroup) ((PagerSlidingTabStrip) a.findViewById(R.id.tabs)).getChildAt(0);
        return ((TextView) strip.getChildAt(i)).getText().toString();
    }

    @Test
    public void homeShowsFeedAndGames() {
        StandIns.newUser("home");
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class).setup().visible();
        ScreenActivity home = screen.get();
        // The home strip has exactly three tabs.
        assertEquals(3, ((ViewGroup) ((PagerSlidingTabStrip) home.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        FeedFragment feed = loaded(home, FeedFragment.class);
        assertTrue(((TextView) rows(feed).getChildAt(0).findViewById(R.id.title)).getText().length() > 0);
        // The games list must hold at least four apps.
        assertTrue(loaded(home, AppFragment.class).getCount() >= 4);

        // Clicking the first feed row must start VideoPlayerActivity.
        rows(feed).performItemClick(rows(feed).getChildAt(0), 0, 0);
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Closed, the feed and the games list stop their image queues' four dispatchers each.
        long threads = PushTest.volleyThreads();
        screen.pause().stop().destroy();
        // Eight is the feed and the games list times four dispatchers each; the wait ends once the
        // live count has dropped by at least that many.
        StandIns.idleUntil(() -> PushTest.volleyThreads() <= threads - 8);
    }

    /** Like then unlike from the app page's menu, each with its own message. */
    @Test
    public void appPageOpensAndLikeToggles() {
        StandIns.newUser("liker");
        ScreenActivity home = home();
        AppFragment games = loaded(home, AppFragment.class);
        App first = games.getItem(0);
        rows(games).performItemClick(rows(games).getChildAt(0), 0, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, open).setup().visible();
        final AppActivity app = c.get();
        final TextView action = (TextView) app.findViewById(R.id.btn_app_action);
        // The action button turns visible only after the app's data has loaded.
        StandIns.idleUntil(() -> action.getVisibility() == View.VISIBLE);
        assertEquals(first.label, ((TextView) app.findViewById(R.id.app_name_view)).getText().toString());

        // "Get it" opens the store; back with the game installed, the button opens the game.
        assertEquals(app.getString(R.string.action_get_it), action.getText().toString());
        action.performClick();
        // The store is opened with a market URI built from the app's package name.
        assertEquals("market://details?id=" + first.package_name, shadowOf(app).getNextStartedActivity().getDataString());
        StandIns.install(first.package_name);
        // Pausing and resuming makes the page check the installed state again, so the label
        // switches to "open it".
        c.pause().resume();
        assertEquals(app.getString(R.string.action_open_it), action.getText().toString());
        action.performClick();
        assertEquals(first.package_name, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // The first click likes the app and the second unlikes it; each is told apart by its toast
        // text.
        shadowOf(app).clickMenuItem(R.id.action_favorite);
        StandIns.idleUntil(() -> app.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(app).clickMenuItem(R.id.action_favorite);
        StandIns.idleUntil(() -> app.getString(R.string.removed_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Following from a profile raises its follower count and the own following count; unfollowing
     * from the own Following tab lowers both again.
     */
    @Test
    public void profileFollowChangesFollowerCount() {
        StandIns.newUser("fan");
        ScreenActivity home = home();
        FeedFragment feed = loaded(home, FeedFragment.class);
        Cast cast = feed.getItem(0);
        // Clicking the avatar in a feed row opens the profile of that cast's author.
        rows(feed).getChildAt(0).findViewById(R.id.avatar).performClick();
        final ProfileActivity p = next(home, ProfileActivity.class);
        StandIns.idleUntil(() -> p.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        assertEquals(cast.user.username, p.getSupportActionBar().getTitle().toString());
        // Tab labels read "count\nname"; a label of "5\nFollowers" gives 5. Tab 2 is the follower
        // count here, tab 1 the following count on one's own profile.
        int before = Integer.parseInt(tab(p, 2).split("\n")[0]);

        final FollowButton follow = (FollowButton) p.findViewById(R.id.userprofile_following_button);
        follow.performClick();
        // The button is disabled while the request runs; enabled and selected together mean the
        // follow went through.
        StandIns.idleUntil(() -> follow.isEnabled() && follow.isSelected());
        assertEquals(before + 1, Integer.parseInt(tab(p, 2).split("\n")[0]));

        shadowOf(home).clickMenuItem(R.id.action_my_profile);
        final ProfileActivity me = next(home, ProfileActivity.class);
        StandIns.idleUntil(() -> me.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        // A user who has followed one other user shows 1 in the Following tab.
        assertEquals("1", tab(me, 1).split("\n")[0]);
        ((android.support.v4.view.ViewPager) me.findViewById(R.id.pager)).setCurrentItem(1);
        AbsListView following = rows(loaded(me, FollowingFragment.class));
        // The first row after the header views is the followed user; friend_layout_require is
        // clicked to unfollow.
        following.getChildAt(((android.widget.ListView) following).getHeaderViewsCount())
                .findViewById(R.id.friend_layout_require).performClick();
        // The own count returns to 0, and the still-open profile must drop back to its earlier
        // follower count.
        StandIns.idleUntil(() -> tab(me, 1).startsWith("0\n"));
        assertEquals(before, Integer.parseInt(tab(p, 2).split("\n")[0]));
    }

    @Test
    public void searchPlayersAppsAndVideos() {
        StandIns.newUser("seeker");
        ScreenActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_my_profile);
        ProfileActivity me = next(home, ProfileActivity.class);
        shadowOf(me).clickMenuItem(R.id.action_search);
        Intent open = shadowOf(me).getNextStartedActivity();
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class, open).setup().visible();
        // Each new search intent reruns the search in the same activity; "carol" must match
        // exactly one player.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carol"));
        final SearchActivity s = c.get();
        final SearchPlayersFragment players = loaded(s, SearchPlayersFragment.class);
        assertEquals(1, players.getCount());
        assertEquals("carol", players.getItem(0).username);

        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kart"));
        // The players tab must empty for the new query before the apps tab is checked.
        StandIns.idleUntil(() -> players.getCount() == 0);
        ((android.support.v4.view.ViewPager) s.findViewById(R.id.pager)).setCurrentItem(1);
        SearchAppFragment apps = loaded(s, SearchAppFragment.class);
        assertEquals("Racing Kart", apps.getItem(0).label);
        assertEquals(1, apps.getCount());
        // A cell recycled for an app without a poster drops the last poster for the placeholder.
        App kart = apps.getItem(0);
        // The first call builds a fresh cell; the second reuses it after the poster is cleared,
        // and the image URL must then be null.
        View cell = apps.getView(0, null, rows(apps));
        kart.poster = null;
        assertNull(((NetworkImageView) apps.getView(0, cell, rows(apps)).findViewById(R.id.iconView)).getImageURL());
        // Passed between screens, an app keeps its liked flag.
        kart.is_liked_by = true;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(kart, 0);
        // The read starts from position 0, where the app was written.
        parcel.setDataPosition(0);
        assertTrue(((App) parcel.readParcelable(App.class.getClassLoader())).is_liked_by);
        ((android.support.v4.view.ViewPager) s.findViewById(R.id.pager)).setCurrentItem(2);
        SearchVideosFragment videos = loaded(s, SearchVideosFragment.class);
        for (int i = 0; i < videos.getCount(); i++) {
            // Every video result must contain "kart" in its title, ignoring case.
            assertTrue(videos.getItem(i).title.toLowerCase().contains("kart"));
        }
    }

    /** A finished stream of the signed-in user gives them a video of their own. */
    static void stream(User me, String title) throws Exception {
        // The title is URL-encoded into the query; the user's token goes in the X-User-Token
        // header.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8787/live/" + me.username
                + "?title=" + URLEncoder.encode(title, "UTF-8")).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("X-User-Token", me.token);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(new byte[1024]);
        }
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /** The titles of the user's videos on the server. */
    static String titles(android.content.Context c, User me) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // toBlocking().first() holds the test thread until the first list arrives.
        for (Cast cast : new UserAPI(c).getVideos(me.id).toBlocking().first()) out.add(cast.title);
        return out.toString();
    }

    /** Picks an item of the video menu of the row at the position. */
    static void videoMenu(VideosFragment videos, int position, int item) {
        // getView builds a new row for the position; its menu button opens a popup, and the latest
        // popup's listener is called with the wanted item.
        videos.getView(position, null, rows(videos)).findViewById(R.id.video_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void renameAndDeleteOwnVideo() throws Exception {
        User me = StandIns.newUser("owner");
        stream(me, "Old");
        stream(me, "Mid");
        stream(me, "New");
        ScreenActivity home = home();
        shadowOf(home).clickMenuItem(R.id.action_my_profile);
        ProfileActivity p = next(home, ProfileActivity.class);
        final VideosFragment videos = loaded(p, VideosFragment.class);
        // Three streams give three videos; the titles check below shows the newest comes first.
        assertEquals(3, videos.getCount());

        videoMenu(videos, 0, R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_edit)).setText("Renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.idleUntil(() -> "Renamed".equals(videos.getItem(0).title));
        // The server's order [Renamed, Mid, Old] shows row 0 was the newest video, "New".
        assertEquals("[Renamed, Mid, Old]", titles(p, me));

        // Shared as a link to the video, the same as the player's.
        videoMenu(videos, 0, R.id.action_share);
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps the real intent in EXTRA_INTENT; its text must contain
        // R.string.url filled with the video's token.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(p.getString(R.string.url, videos.getItem(0).token)));

        // The first and the last row deleted, the first answer not yet handled when the second goes.
        for (int i : new int[] {0, 2}) {
            String left = titles(p, me);
            videoMenu(videos, i, R.id.action_delete);
            // Waits up to 500 polls of 20 ms, about 10 s, for the server's list to change, without
            // waiting for the fragment.
            for (int t = 0; t < 500 && titles(p, me).equals(left); t++) Thread.sleep(20);
        }
        StandIns.idleUntil(() -> videos.getCount() == 1);
        assertEquals("Mid", videos.getItem(0).title);
        assertEquals("[Mid]", titles(p, me));
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        StandIns.newUser("menu");
        ScreenActivity home = home();
        // Parallel arrays: menu item i must open screens[i].
        int[] items = {R.id.action_my_profile, R.id.action_cash, R.id.action_statistics, R.id.action_ban_list,
                R.id.action_accessibility_apps, R.id.action_find_friends};
        Class<?>[] screens = {ProfileActivity.class, ShouCashActivity.class,
                com.zenmelix.shou.route.user.StatisticActivity.class, BanListActivity.class,
                AccessibilityAppsActivity.class, com.zenmelix.shou.route.user.FindFriendsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Each started screen is also built through setup to check that it can start.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
        // The button at index i must send record_type i, that is 0, 1 and 2.
        int[] fabs = {R.id.screen_fab_mirror, R.id.screen_fab_record, R.id.screen_fab_broadcast};
        for (int i = 0; i < fabs.length; i++) {
            home.findViewById(fabs[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(RecordActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(i, started.getIntExtra("record_type", -1));
        }
        // None of the clicks may close the home screen.
        assertFalse(home.isFinishing());
    }
}
