package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.StatisticActivity;
import com.zenmelix.shou.route.user.StatisticDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12: the statistics screen from the home screen's menu, its views chart and the detail. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Takes the activity the previous screen asked to start, checks it is the expected class,
     * builds it with that same intent and waits until its content view turns visible before the
     * test reads any text.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StandIns.idleUntil(() -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up at the same x and a fixed y of 10, so the chart sees a single tap at
     * that horizontal position.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void statisticsShowTheStandInsTotalsAndTheViewsDetailSelectsTheTappedCast() {
        User me = StandIns.signIn("alice", "alice-pass");
        final User[] held = new User[1];
        // The expected numbers come from a fresh API read of the signed-in user, so the screens
        // are compared with what the servers hold, not with values written into the test.
        new UserAPI(RuntimeEnvironment.getApplication()).show(me.id).subscribe(u -> held[0] = u);
        StandIns.idleUntil(() -> held[0] != null);

        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_statistics);
        StatisticActivity statistics = next(screen, StatisticActivity.class);
        // The screen shows each total with one space on either side, so 42 views must read as " 42
        // ".
        assertEquals(" " + held[0].num_views + " ", text(statistics, R.id.num_views));
        assertEquals(" " + held[0].num_likes + " ", text(statistics, R.id.num_likes));
        assertEquals(" " + held[0].num_cash + " ", text(statistics, R.id.num_show_cash));

        statistics.findViewById(R.id.chart_views).performClick();
        StatisticDetailActivity detail = next(statistics, StatisticDetailActivity.class);
        assertEquals(" " + held[0].num_views + " ", text(detail, R.id.statistic_num));
        ListView list = (ListView) detail.findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        int n = held[0].casts.size();
        // At least two casts are needed so that the two edge taps can land on different rows.
        assertTrue(n > 1);
        assertEquals(n, rows.getCount());
        for (int i = 0; i < n; i++) {
            View row = rows.getView(i, null, list);
            assertEquals(held[0].casts.get(i).title, ((TextView) row.findViewById(R.id.statistic_cast_title)).getText().toString());
            assertEquals(String.valueOf(held[0].casts.get(i).num_views),
                    ((TextView) row.findViewById(R.id.statistic_cast_value)).getText().toString());
            // No row may start out selected; the taps below are what select one.
            assertTrue(!row.isSelected());
        }

        // The chart runs oldest first: its leftmost point is the list's last cast.
        View chart = detail.findViewById(R.id.chat1);
        // With zero width every tap would land on the same point, so both edge checks would prove
        // nothing.
        assertTrue(chart.getWidth() > 0);
        tap(chart, 0);
        for (int i = 0; i < n; i++) {
            // Each check builds a new row view, so the adapter itself must mark the selected
            // position when it builds rows.
            assertEquals(i == n - 1, rows.getView(i, null, list).isSelected());
        }
        // The last pixel column is nearest the rightmost, newest point, which is the first cast in
        // the list.
        tap(chart, chart.getWidth() - 1);
        for (int i = 0; i < n; i++) {
            assertEquals(i == 0, rows.getView(i, null, list).isSelected());
        }
    }
}
