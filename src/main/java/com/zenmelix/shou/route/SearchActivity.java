/*
 * Hosts the search screen: a tab strip and view pager with tabs for players, apps and videos, each
 * backed by a search fragment. The adapter creates the fragments and keeps references to them in
 * fields. When a new ACTION_SEARCH intent arrives, the query is saved as a recent suggestion,
 * pushed into each fragment that exists, and only the visible tab refreshes. In right-to-left
 * layouts remapPosition mirrors pager positions, so logical tab 0 sits at the right edge. The
 * menu's SearchView sends its submissions back to this activity as new intents.
 */
package com.zenmelix.shou.route;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import butterknife.ButterKnife;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.UIUtils;
import io.vec.util.widget.PagerSlidingTabStrip;

public class SearchActivity extends BaseActivity {
    PagerSlidingTabStrip tabs;
    ViewPager pager;
    /**
     * The three fragment fields stay null until the adapter's getItem creates the matching page,
     * which is why every use checks them.
     */
    SearchPlayersFragment playersFragment;
    SearchAppFragment appFragment;
    SearchVideosFragment videosFragment;
    String[] tabTitles;
    String query;

    /**
     * Passed directly to pager.setCurrentItem, so in RTL the pager opens at position 2, which
     * remapPosition turns into logical tab 0 (players), the rightmost slot.
     */
    int currentPage = UIUtils.isRtl() ? 2 : 0;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Stores the logical tab, not the pager position; for example in RTL selecting pager
            // position 0 sets currentPage to 2, the videos tab.
            currentPage = remapPosition(position);

            switch (currentPage) {
                case 0:
                    if (playersFragment != null)
                        playersFragment.refresh();
                    break;
                case 1:
                    if (appFragment != null)
                        appFragment.refresh();
                    break;
                case 2:
                    if (videosFragment != null)
                        videosFragment.refresh();
                    break;
            }
        }
    };

    //  Mirror for RTL
    private int remapPosition(int i) {
        // Only positions 0 and 2 swap; position 1 stays in the middle either way, and the function
        // is its own inverse.
        if (UIUtils.isRtl()) {
            switch (i) {
                case 0: i = 2; break;
                case 2: i = 0; break;
            }
        }
        return i;
    }

    public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int i) {
            Fragment f;
            // The pager position is mirrored before choosing, so in RTL pager position 0 builds
            // the videos fragment; any index past 2 also falls through to videos.
            switch (remapPosition(i)) {
                case 0:
                    // Assigning the field here lets the page listener and handleSearchIntent reach
                    // the fragment later; the players and apps pages receive the current query at
                    // creation, but the videos page does not.
                    playersFragment = SearchPlayersFragment.newInstance(query);
                    f = playersFragment;
                    break;
                case 1:
                    appFragment = SearchAppFragment.newInstance(query);
                    f = appFragment;
                    break;
                case 2:
                default:
                    videosFragment = SearchVideosFragment.newInstance();
                    f = videosFragment;
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // The tab count comes from the string array loaded in onCreate, which must happen
            // before the adapter is set on the pager.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabTitles[remapPosition(i)];
        }
    };

    /**
     * Does nothing unless the intent's action is ACTION_SEARCH.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            getSupportActionBar().setTitle(query);

            ShouApplication.logEvent(this,
                    "Content saving sharing", "Search", query);

            // The authority and mode must match those given to SearchSuggestionProvider, or the
            // saved query would not appear among the suggestions.
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.zenmelix.shou.provider.searchsuggestion", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);

            // Every existing fragment gets the new query, but only the fragment on the visible tab
            // refreshes now; the others refresh when onPageSelected fires for them.
            if (videosFragment != null) {
                videosFragment.setQuery(query);
                if (currentPage == 2)
                    videosFragment.refresh();
            }
            
            if (appFragment != null) {
                appFragment.setQuery(query);
                if (currentPage == 1)
                    appFragment.refresh();
            }
            if (playersFragment != null) {
                playersFragment.setQuery(query);
                if (currentPage == 0)
                    playersFragment.refresh();
            }
        }
    }

    private void setupPager() {
        // A limit of 3 keeps pages up to three positions away from the current one alive, so the
        // fragment fields are not dropped while the user switches tabs.
        pager.setOffscreenPageLimit(3);

        tabs.setTextColorResource(R.color.textColorWhitePrimary);
        pager.setAdapter(pagerAdapter);
        // The page listener is attached through the tab strip before setViewPager links the strip
        // to the pager.
        tabs.setOnPageChangeListener(pageChangeListener);
        tabs.setViewPager(pager);

        ViewCompat.setElevation(tabs, 0);
        pager.setCurrentItem(currentPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.cell_gradient_topbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        tabTitles = getResources().getStringArray(R.array.explore_tabs);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        // Runs after ButterKnife.bind, which fills tabs and pager.
        setupPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_view));
        // Links the SearchView to this activity's searchable configuration, so a submitted query
        // returns as an ACTION_SEARCH intent that onNewIntent handles.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that getIntent returns the latest search rather than the
        // one the activity started with.
        setIntent(intent);
        handleSearchIntent(intent);
    }
}
