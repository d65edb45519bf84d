/*
 * Reads the signed-in account from UserAPI in onCreate, starts ShouCashService, and builds a tab
 * pager whose tab count comes from the screen_tabs array. Position 0 holds the account's feed,
 * position 1 its apps, and any later position a MediaFragment of type 1. Three buttons each open
 * RecordActivity with their own type, and the menu routes to the account's screens using the same
 * account fields. onSignOut sends a quit broadcast limited to this app's package.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.route.user.FindFriendsActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.zenmelix.shou.route.user.StatisticActivity;
import com.zenmelix.shou.service.ShouCashService;

import io.vec.util.widget.PagerSlidingTabStrip;

/**
 * The signed-in home: tabs for the feed, the games and the local videos, buttons that open the
 * mirror, record and broadcast screens, and a menu for the account's other screens.
 */
public class ScreenActivity extends BaseActivity {

    /**
     * Read once in onCreate; the pager and the menu dereference it, so a null account would throw
     * there.
     */
    private User account;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ScreenActivity.class));
    }

    /**
     * A signed-out user keeps no capture running under the old account.
     */
    public static void onSignOut(Activity activity) {
        // setPackage limits delivery of the quit action to receivers inside this app.
        activity.sendBroadcast(new Intent("com.zenmelix.shou.action.quit").setPackage(activity.getPackageName()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screen shows no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setContentView(R.layout.activity_screen);
        account = new UserAPI(this).getAccount();
        // Purchases a previous session left unfinished are consumed and verified now.
        ShouCashService.start(this);

        final String[] titles = getResources().getStringArray(R.array.screen_tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps the fragments it creates in the manager and calls getItem
        // only for a position with no fragment yet.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return FeedFragment.newInstance(account.username);
                    case 1:
                        return AppFragment.newInstance(account.id);
                    default:
                        // Every position after 1 gets a MediaFragment of type 1, so a screen_tabs
                        // array with more than three titles adds more such tabs.
                        return MediaFragment.newInstance(1);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColorResource(R.drawable.tab_text_color);
        tabs.setViewPager(pager);

        // Each button passes its own record type, 0, 1 or 2, to RecordActivity.startWithType.
        bindRecordButton(R.id.screen_fab_mirror, R.string.activity_screen_fab_mirror, 0);
        bindRecordButton(R.id.screen_fab_record, R.string.activity_screen_fab_record, 1);
        bindRecordButton(R.id.screen_fab_broadcast, R.string.activity_screen_fab_broadcast, 2);
    }

    private void bindRecordButton(int id, int title, final int recordType) {
        Button button = (Button) findViewById(id);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordActivity.startWithType(ScreenActivity.this, recordType);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_screen, menu);
        // Returning the base class's result keeps whatever it adds to the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_profile:
                ProfileActivity.start(this, account.id, account.username, account.display_name);
                return true;
            case R.id.action_cash:
                ShouCashActivity.start(this);
                return true;
            case R.id.action_statistics:
                StatisticActivity.start(this, account.id);
                return true;
            case R.id.action_ban_list:
                BanListActivity.start(this);
                return true;
            case R.id.action_accessibility_apps:
                startActivity(new Intent(this, AccessibilityAppsActivity.class));
                return true;
            case R.id.action_find_friends:
                FindFriendsActivity.start(this, getString(R.string.app_name));
                return true;
        }
        // Items not handled above, such as home, go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
