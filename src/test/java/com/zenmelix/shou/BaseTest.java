/*
 * Tests the shared building blocks: a header list fragment and its host callbacks, the app
 * chooser, the permission dialog, ProgressListFragment and Session change notifications.
 * HeaderHost plays the screen that hosts a header list and counts the scroll and touch callbacks
 * it receives. showFollowers adds a FollowersFragment to android.R.id.content with commitNow, so
 * its views exist when it returns. field reads private state through reflection for checks no view
 * can show. Asynchronous outcomes are awaited through StandIns.idleUntil.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.base.ProgressListFragment;
import com.zenmelix.shou.route.user.FollowersFragment;

import io.vec.util.kv.Session;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.Observable;

/** The shared base: the list fragments and the session store the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseTest {

    /** Hosts a header list the way AppActivity and ProfileActivity do, counting what it hears. */
    public static class HeaderHost extends FragmentActivity implements BaseHeaderListFragment.OnFragmentInteractionListener {
        /**
         * Counts onScroll calls.
         */
        int scrolls;
        /**
         * Counts header touch events passed up from the list.
         */
        int touches;
        /**
         * -1 until the first onScroll reports a page.
         */
        int lastPage = -1;

        @Override
        public int getHeaderHeight() {
            // Fixed header height handed to the fragment.
            return 100;
        }

        @Override
        public void onScroll(int page, AbsListView view, View header) {
            scrolls++;
            lastPage = page;
        }

        @Override
        public void onHeaderTouchEvent(MotionEvent ev) {
            touches++;
        }
    }

    private static FollowersFragment showFollowers(FragmentActivity host, String userId) {
        FollowersFragment fragment = FollowersFragment.newInstance(userId);
        // commitNow runs the transaction at once, so getView and getListView work right after
        // return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void listShowsFetchedRowsAndPullFetchesAgain() {
        // A newly made user with no followers yet.
        User star = StandIns.newUser("star");
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        final FollowersFragment followers = showFollowers(host, star.id);
        final View empty = followers.getView().findViewById(android.R.id.empty);
        // The empty view turns visible once the first fetch returns zero rows.
        StandIns.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, followers.getCount());

        // The follow below is made as this last-created user.
        StandIns.newUser("fan");
        final boolean[] followed = {false};
        new UserAPI(host).follow(star.id, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                followed[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // Rethrowing on the main thread fails the test.
                throw error;
            }
        });
        StandIns.idleUntil(() -> followed[0]);

        // onRefresh is the pull action; only a new fetch can show the follower added since the
        // first load.
        followers.onRefresh();
        StandIns.idleUntil(() -> followers.getCount() == 1);
        ListView list = followers.getListView();
        assertNotNull("the fragment is its list's adapter", list.getAdapter());
        // The adapter counts header views too: 1 row plus the 1 header asserted in the next test
        // gives 2.
        assertEquals(1 + list.getHeaderViewsCount(), list.getAdapter().getCount());
    }

    @Test
    public void headerListPassesScrollsAndTouchesToItsActivity() {
        // No user is created here; the list's rows are not used.
        StandIns.start();
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        FollowersFragment followers = showFollowers(host, "alice");
        ListView list = followers.getListView();
        assertEquals(1, list.getHeaderViewsCount());

        int scrolls = host.scrolls;
        // The list's scroll listener is called directly with first visible 0, 1 visible and 1 in
        // total; the fragment must pass the call on to its host.
        shadowOf(list).getOnScrollListener().onScroll(list, 0, 1, 1);
        assertEquals(scrolls + 1, host.scrolls);
        // The page reported to the host is the fragment's own page index.
        assertEquals(followers.getPageIndex(), host.lastPage);

        long now = SystemClock.uptimeMillis();
        // A touch down at (10, 10) on the swipe refresh layout must reach the host's
        // onHeaderTouchEvent.
        host.findViewById(R.id.swipe_refresh_layout).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(host.touches > 0);
    }

    @Test
    public void chooserListsEveryAppWithoutAnEmptyRow() {
        // A single launcher activity registered with the package manager for the MAIN/LAUNCHER
        // intent.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        game.activityInfo.applicationInfo = new ApplicationInfo();
        game.activityInfo.applicationInfo.packageName = "com.example.game";
        game.activityInfo.applicationInfo.sourceDir = "/data/app/game.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);

        ActivityController<GamePickerActivity> picker = Robolectric.buildActivity(GamePickerActivity.class).setup();
        // GamePickerActivity holds the chooser in the framework fragment manager, not the support
        // one, under the tag "app_chooser".
        final AppChooserFragment chooser = (AppChooserFragment) picker.get().getFragmentManager().findFragmentByTag("app_chooser");
        StandIns.idleUntil(() -> chooser.getCount() > 0);
        // Every row must be a real item; a null anywhere would mean a blank row.
        for (int i = 0; i < chooser.getCount(); i++) {
            assertNotNull(chooser.getItem(i));
        }
        assertNotNull(chooser.getListView().getAdapter());

        // A second fetch replaces the rows.
        chooser.fetchList(Observable.just(Collections.singletonList(chooser.getItem(0))));
        StandIns.idleUntil(() -> chooser.getCount() == 1);
        // The icon threads end with the screen.
        picker.pause().stop().destroy();
        // Reads the private executor after destroy; it must be shut down.
        assertTrue(((ExecutorService) field(chooser, "executor")).isShutdown());
    }

    /** A private field's value, for state no view shows. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and the lookup ends in an AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void permissionDialogRebuiltWithoutItsRequestCloses() {
        PermissionItem overlay = new PermissionItem();
        overlay.label = "Overlay";
        overlay.iconRes = R.drawable.ic_stat_shou;
        overlay.permission = "android.permission.SYSTEM_ALERT_WINDOW";
        PermissionRequest request = new PermissionRequest();
        // A request with one item, the overlay permission.
        request.items = Collections.singletonList(overlay);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        PermissionFragment.newInstance(request).show(host.get().getSupportFragmentManager(), "permission");
        // Runs the pending show so the dialog is attached before the activity is recreated.
        host.get().getSupportFragmentManager().executePendingTransactions();

        // Turning the phone rebuilds the dialog without its request.
        host.recreate();
        StandIns.idleUntil(() -> true);
        // After recreation no fragment is left under the tag "permission".
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("permission"));
    }

    /** A progress list whose content has the list and both containers but no empty view. */
    public static class PlainProgressList extends ProgressListFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout is built in code with progress_container, content_container and
            // android.R.id.list, and with no android.R.id.empty view.
            FrameLayout root = new FrameLayout(getActivity());
            View progress = new View(getActivity());
            progress.setId(R.id.progress_container);
            FrameLayout content = new FrameLayout(getActivity());
            content.setId(R.id.content_container);
            ListView list = new ListView(getActivity());
            list.setId(android.R.id.list);
            content.addView(list);
            root.addView(progress);
            root.addView(content);
            return root;
        }
    }

    @Test
    public void progressListWithoutAnEmptyViewShowsItsRows() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlainProgressList fragment = new PlainProgressList();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setListAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[] {"row"}));
        // One row in the list shows the fragment copes with the missing empty view.
        assertEquals(1, fragment.getListView().getCount());
    }

    @Test
    public void sessionObserversHearEveryChange() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        final int[] changes = {0};
        // With a main-looper handler, onChange is posted to the main thread rather than run inside
        // the put.
        ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        };
        // true also delivers changes to descendant URIs.
        session.registerObserver(observer, true);
        session.putBoolean("key_enable_protection", false);
        StandIns.idleUntil(() -> changes[0] == 1);
        // The default true is passed, so reading false proves the stored value was read.
        assertEquals(false, session.getBoolean("key_enable_protection", true));

        // A removal counts as the second change, and afterwards the default true comes back.
        session.remove("key_enable_protection");
        StandIns.idleUntil(() -> changes[0] == 2);
        assertEquals(true, session.getBoolean("key_enable_protection", true));
        session.unregisterObserver(observer);
    }
}
