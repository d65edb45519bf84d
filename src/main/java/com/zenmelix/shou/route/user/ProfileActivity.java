/*
 * Shows one user's profile screen: a collapsing header with avatar, name, views, biography, follow
 * or edit button and a row of game icons, above a three-tab pager of videos, following and
 * followers lists. onCreate binds any locally stored copy of the user at once, then loadProfile
 * fetches the user and the user's apps together and feeds the result to ProfileLoadedAction. That
 * action fills the header and waits for its layout before measuring it and attaching the pager,
 * whose adapter reads the loaded user. From then on, each list fragment reports its scroll through
 * onScroll, which slides the header up, and the page listener restores each tab's saved header
 * offset. In right-to-left layouts, tab positions 0 and 2 are swapped through mirrorPosition
 * everywhere a pager position meets a tab index.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.zenmelix.shou.event.ProfileChangedEvent;
import com.zenmelix.shou.route.SearchActivity;
import com.zenmelix.shou.route.app.AppActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.StringUtils;
import io.vec.util.UIUtils;
import io.vec.util.widget.FollowButton;
import io.vec.util.widget.PagerSlidingTabStrip;

import java.util.List;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * Acts as the listener for the header list fragments: they ask it for the header height, report
 * their scroll and forward touches on the header, and it keeps the header in step with the visible
 * list.
 */
public class ProfileActivity extends BaseEventActivity implements BaseHeaderListFragment.OnFragmentInteractionListener {

    Toolbar toolbar;
    PagerSlidingTabStrip tabs;
    ViewPager pager;
    LinearLayout gamesContainer;
    View header;
    View loadingView;
    View errorContainer;
    TextView retryView;

    ImageView avatarView;
    TextView displayNameText;
    TextView viewsText;
    TextView biographyText;
    FollowButton followButton;
    TextView editProfileButton;

    /**
     * Header height in pixels, first read from a dimension and later replaced by the measured
     * height of the laid-out header.
     */
    int headerHeight;
    int toolbarHeight;
    /**
     * Lowest translationY the header may take: negative, so that only toolbarHeight pixels of the
     * header stay on screen when fully collapsed.
     */
    int minScrollOffset;

    /**
     * Pager position of the selected page, as set by onPageSelected; only scroll reports from this
     * page move the header.
     */
    int currentPage = 0;
    /**
     * Last header translationY for each pager position, used to put the header back when the user
     * switches tabs.
     */
    SparseIntArray scrollPositions;
    int headerColor;
    private int transparentColor;
    /**
     * True while the header background has been made transparent by a drag on the header;
     * scrolling or changing page turns it back to headerColor.
     */
    volatile boolean headerTinted;

    private Subscription loadSubscription;

    UserAPI userApi;
    private AppAPI appApi;
    User user;
    String[] tabTitles;
    /**
     * Id sent to the API; falls back to the username extra when no id was passed.
     */
    String userId;
    /**
     * Apps of the shown user, set from the loaded profile; null until the load succeeds, which
     * makes populateGames do nothing.
     */
    List<App> apps;

    /**
     * Maps between pager position and tab index; in right-to-left layouts 0 and 2 are swapped and
     * 1 is kept, so the three tabs appear reversed. The mapping is its own inverse, so the same
     * call works in both directions.
     */
    private int mirrorPosition(int position) {
        if (UIUtils.isRtl()) {
            // switch position 0 <-> 2 for mirror layout
            switch (position) {
                case 0:
                    position = 2;
                    break;
                case 2:
                    position = 0;
                    break;
                default:
                    break;
            }
        }
        return position;
    }

    /**
     * Attached only after the loaded header has been laid out (see PagerSetupListener).
     */
    ViewPager.OnPageChangeListener pageChangeListener = new HeaderPageChangeListener(this);

    /**
     * Opens the profile from an Activity context; either userId or username may be given, since
     * onCreate falls back to the username when the id is empty.
     */
    public static void start(Context context, String userId, String username, String displayName) {
        Intent it = new Intent(context, ProfileActivity.class);
        it.putExtra("userId", userId);
        it.putExtra("username", username);
        it.putExtra("display_name", displayName);
        context.startActivity(it);
    }

    /**
     * Fills the header views from a user object; called both for the locally stored copy and for
     * the freshly loaded one, so each call must fully overwrite what the previous one set.
     */
    private void bindUser(User user) {
        // An empty display name falls back to the username, the same rule used for the toolbar in
        // setupToolbar and for profile change events.
        String displayName = TextUtils.isEmpty(user.display_name) ? user.username : user.display_name;
        getSupportActionBar().setTitle(user.username);
        displayNameText.setText(displayName);
        viewsText.setText(getString(R.string.username_shou_views_count,
                StringUtils.formatNumber(user.num_views)));

        // load avatar
        if (user.avatar != null) {
            Picasso.with(this)
                    .load(user.avatar.small_url)
                    .placeholder(R.drawable.profile_photo_placeholder)
                    .fit()
                    .centerCrop()
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.profile_photo_placeholder);
        }

        // load biography
        if (StringUtils.isBlank(user.biography)) {
            biographyText.setVisibility(View.GONE);
        } else {
            biographyText.setVisibility(View.VISIBLE);
            biographyText.setText(Html.fromHtml(user.biography));
        }

        // init button
        followButton.bind(user, userApi, this);
        // The edit button and its listener exist only on the signed-in user's own profile; on
        // others it is hidden.
        if (userApi.isMe(user.id)) {
            editProfileButton.setVisibility(View.VISIBLE);
            editProfileButton.setOnClickListener(new EditProfileClickListener(this));
        } else {
            editProfileButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same as start but adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is
     * not an Activity.
     */
    public static void startNewTask(Context context, String userId, String username, String displayName) {
        Intent it = new Intent(context, ProfileActivity.class);
        it.putExtra("userId", userId);
        it.putExtra("username", username);
        it.putExtra("display_name", displayName);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    // Lets the separate listener classes reach the private helpers.
    static void applyUser(ProfileActivity activity, User user) {
        activity.bindUser(user);
    }

    /**
     * Looks the user up by username in local storage so the header has content before the network
     * request returns; when nothing is stored, the views keep their defaults and user stays null.
     */
    private void loadUser(String username) {
        // Show the locally stored user, if any.
        User existingUser = userApi.loadUserFromProvider(username);
        if (existingUser != null) {
            this.user = existingUser;
            bindUser(existingUser);
        }
    }

    static int mirroredPosition(ProfileActivity activity, int position) {
        return activity.mirrorPosition(position);
    }

    /**
     * Requests the user and their apps together. ProfileLoadedAction handles success and
     * ProfileLoadFailedAction handles failure. The subscription is kept so onDestroy can cancel it.
     */
    final void loadProfile() {
        errorContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // zipWith pairs the user response with the apps response, so the success action runs only
        // once both have arrived; an error from either request goes to ProfileLoadFailedAction
        // instead.
        loadSubscription =
                AppObservable.bindActivity(this,
                        userApi.show(userId)
                                .zipWith(appApi.getUserApps(userId), new AttachAppsToUser(this))
                )
                        .subscribe(new ProfileLoadedAction(this), new ProfileLoadFailedAction(this));
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.background_material_dark));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // Auto-mirroring makes the back arrow point the other way in right-to-left layouts; it is
        // only available from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.getNavigationIcon().setAutoMirrored(true);
        }
        String displayName = getIntent().getStringExtra("display_name");
        String username = getIntent().getStringExtra("username");
        // Until the profile loads, the title is the display name from the intent, or the username
        // when that is empty.
        username = TextUtils.isEmpty(displayName) ? username : displayName;
        getSupportActionBar().setTitle(username);
        toolbar.setNavigationOnClickListener(new BackArrowClickListener(this));
    }

    private void setupViews() {
        // Update header height
        headerHeight = getResources().getDimensionPixelSize(
                R.dimen.profile_activity_header_height);
        // Update toolbar height
        toolbarHeight = getResources().getDimensionPixelSize(
                R.dimen.toolbar_height);
        // Initial clamp from the dimension values, e.g. a 56 px toolbar and a 300 px header give
        // -244; PagerSetupListener recomputes it from the measured header.
        minScrollOffset = toolbarHeight - headerHeight;

        // Setup view pager
        pager.setOffscreenPageLimit(3);

        // Setup pager sliding tab
        tabs.setTextColorResource(R.drawable.pager_sliding_tab_color_state_light);

        ViewCompat.setElevation(tabs, 0);

        retryView.setOnClickListener(retryClickListener);
    }

    private View.OnClickListener retryClickListener = new RetryClickListener(this);

    public FragmentPagerAdapter pagerAdapter = new ProfilePagerAdapter(this, getSupportFragmentManager());

    /**
     * Rebuilds the game icon row from apps, keeping as many icons as fit on one line and ending
     * with an all-games button when some do not fit.
     */
    final void populateGames() {
        // Skipped before the apps have loaded or while the activity is closing.
        if (isFinishing() || apps == null) {
            return;
        }

        // Clears earlier icons so a repeated load does not add a second set.
        gamesContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(this);

        // 32 dp icons, each with a 5 dp left margin, in the width left after 116 dp.
        final int availableSpace = DeviceUtils.getDisplaySize(ProfileActivity.this).x - ConvertUtils.dpToPx(this, 116.0f);
        final int iconSize = ConvertUtils.dpToPx(this, 32.0f);
        final int leftMargin = ConvertUtils.dpToPx(this, 5.0f);
        // For example, with a 1080 px display and dpToPx giving 348, 96 and 15 px, availableSpace
        // is 732 and each slot takes 111 px, so maxItemCount is 6.
        final int maxItemCount = availableSpace / (iconSize + leftMargin);

        final boolean hasOverflowButton;
        final int preprocessSize;
        // When there are more apps than slots, one slot goes to the overflow button: with 6 slots
        // and 9 apps, 5 icons and the button are shown. With zero slots the loop adds nothing and
        // only the button appears.
        if (apps.size() > maxItemCount) {
            hasOverflowButton = true;
            preprocessSize = maxItemCount - 1;
        } else {
            hasOverflowButton = false;
            preprocessSize = apps.size();
        }

        for (int i = 0; i < preprocessSize; ++i) {
            final App app = apps.get(i);
            // Inflated without a parent, so the size and margin come only from the params given to
            // addView.
            final ImageView view = (ImageView) inflater.inflate(
                    R.layout.game_icon, null);
            Picasso.with(ProfileActivity.this)
                    .load(app.icon.medium_url)
                    .placeholder(R.drawable.med_app_icon_placeholder)
                    .fit()
                    .centerCrop()
                    .into(view);
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(iconSize, iconSize);
            params.leftMargin = leftMargin;
            gamesContainer.addView(view, params);
            // Each icon opens the app screen for its own app.
            view.setOnClickListener(new GameIconClickListener(this, app));
        }
        if (hasOverflowButton) {
            final ImageView view = new ImageView(ProfileActivity.this);
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(iconSize, iconSize);
            params.leftMargin = leftMargin;
            // The overflow button opens the full list of this user's games.
            view.setOnClickListener(new AllGamesClickListener(this));
            view.setImageResource(R.drawable.all_games_button);
            view.setClickable(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setLayoutParams(params);
            gamesContainer.addView(view, params);
        }
        gamesContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must exist before setupToolbar and setupViews use them, and the
        // cached user is bound before loadProfile starts the network request.
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background_material_dark);
        userApi = new UserAPI(this);
        appApi = new AppAPI(this);
        scrollPositions = new SparseIntArray();
        tabTitles = getResources().getStringArray(
                R.array.user_profile_activity_tab_string_array);
        headerColor = getResources().getColor(R.color.background_material_dark);
        transparentColor = getResources().getColor(android.R.color.transparent);

        setContentView(R.layout.activity_profile);

        ButterKnife.bind(this);

        setupToolbar();
        setupViews();

        // Resolve user id
        String userId = getIntent().getStringExtra("userId");
        String userName = getIntent().getStringExtra("username");
        loadUser(userName);
        // The extras are read again here; the username becomes the id when no id was passed.
        this.userId = TextUtils.isEmpty(userId) ? getIntent().getStringExtra("username") : userId;

        // Load profile data
        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (userApi.isMe(getIntent().getStringExtra("userId"))) {
            getMenuInflater().inflate(R.menu.menu_account, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_contact, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending profile load so its callbacks do not touch views of a destroyed
        // activity.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_search:
                // Records a navigation event before opening search.
                ShouApplication.logEvent(this, "User navigation", "Search viewed", "PROFILE");
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                return true;
            case R.id.action_logout:
                AccountActivity.signOut(this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Estimates how far the list has scrolled, in pixels, from the first visible row only,
     * treating every row above it as having that row's height.
     */
    public int computeScrollOffset(AbsListView listView, View headerView) {
        View c = listView.getChildAt(0); //this is the first visible row
        int scrollY = 0;
        if (c != null) {
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int top = c.getTop();

            // Once the list is past position 0, the header's height is counted in as well as the
            // rows above.
            final int headerHeightOnTop = firstVisiblePosition >= 1 ? headerView.getHeight() : 0;
            // For example, first visible position 2, row top -30, header 400 px high and rows 100
            // px high give 30 + 400 + 200 = 630. With no child rows the result stays 0.
            scrollY = -top + headerHeightOnTop + c.getHeight() * firstVisiblePosition;
        }
        return scrollY;
    }

    @Override
    public void onScroll(int page, AbsListView absListView, View headerView) {
        // The header moves up by the scroll offset but no further than minScrollOffset: with a 400
        // px header and a 112 px toolbar the floor is -288, so an offset of 100 gives -100 and an
        // offset of 630 gives -288.
        int scrollY = Math.max(-computeScrollOffset(absListView, headerView), minScrollOffset);

        // page is mapped with mirrorPosition before the comparison, because currentPage holds the
        // pager position; reports from pages not on screen are ignored.
        int position = mirrorPosition(page);
        if (currentPage == position) {
            // Saved so onPageSelected can restore this offset when the user returns to the page.
            scrollPositions.put(currentPage, scrollY);
            header.setTranslationY(scrollY);
            // Any scroll ends a header drag tint and restores the normal background.
            if (headerTinted) {
                headerTinted = false;
                header.setBackgroundColor(headerColor);
            }
        }
    }

    @Override
    public void onHeaderTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A drag on the header makes its background transparent, once per drag, until a
                // scroll or page change resets it.
                if (!headerTinted) {
                    headerTinted = true;
                    header.setBackgroundColor(transparentColor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares it handles; the
        // header's height may then change, so it is measured again after the next layout.
        super.onConfigurationChanged(newConfig);
        // recalculate the header height
        header.getViewTreeObserver().addOnGlobalLayoutListener(new HeaderRemeasureListener(this));
    }

    @Subscribe
    public void onProfileChanged(ProfileChangedEvent event) {
        // Ignores events that arrive before a user is loaded, while closing, or for a different
        // user.
        if (event == null || user == null || isFinishing() || userApi == null
                || !TextUtils.equals(user.id, event.userId)) {
            return;
        }

        // Types 0 to 2 carry a new count for the videos, following and followers tab, and type 3
        // carries edited profile details.
        switch (event.type) {
            case 0: {
                user.num_videos = event.count;
                // The tab title keeps the same count, newline, label form that the pager adapter
                // builds.
                tabs.setTabTitle(0, StringUtils.formatNumber(user.num_videos)
                        + "\n" + tabTitles[0]);
                break;
            }
            case 1: {
                user.num_following = event.count;
                tabs.setTabTitle(1, StringUtils.formatNumber(user.num_following)
                        + "\n" + tabTitles[1]);
                break;
            }
            case 2: {
                user.num_followers = event.count;
                tabs.setTabTitle(2, StringUtils.formatNumber(user.num_followers)
                        + "\n" + tabTitles[2]);
                break;
            }
            case 3: {
                String displayName = TextUtils.isEmpty(
                        event.displayName) ? event.username : event.displayName;
                displayNameText.setText(displayName);
                // Rendered as HTML, as on load.
                biographyText.setText(StringUtils.isBlank(event.biography) ? "" : Html.fromHtml(event.biography));
                biographyText.setVisibility(StringUtils.isBlank(event.biography) ? View.GONE : View.VISIBLE);
                getSupportActionBar().setTitle(displayName);
                // Without a new avatar the current image is kept.
                if (event.avatar != null) {
                    Picasso.with(this)
                            .load(event.avatar.small_url)
                            .placeholder(R.drawable.profile_photo_placeholder)
                            .fit()
                            .centerCrop()
                            .into(avatarView);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Success handler. It receives the user with apps already attached by AttachAppsToUser.
     */
    static class ProfileLoadedAction implements Action1 {

        final ProfileActivity owner;

        ProfileLoadedAction(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        public void onUserLoaded(final User user) {
            this.owner.user = user;
            ProfileActivity.applyUser(this.owner, user);
            this.owner.apps = user.apps;
            // Runs after apps is set, since populateGames returns early while it is null.
            this.owner.populateGames();
            this.owner.errorContainer.setVisibility(View.GONE);
            this.owner.loadingView.setVisibility(View.GONE);
            this.owner.header.setVisibility(View.VISIBLE);
            // The pager setup is deferred to the next layout pass because the header's real height
            // is only known once it has been laid out with its new content.
            this.owner.header.getViewTreeObserver().addOnGlobalLayoutListener(new PagerSetupListener(this));
        }

        @Override
        public void call(Object o) {
            this.onUserLoaded(((User) o));
        }
    }

    /**
     * Runs once after the loaded header's layout: it records the measured header height, updates
     * the scroll floor, then attaches the adapter, the page listener and the tab strip to the
     * pager.
     */
    static class PagerSetupListener implements ViewTreeObserver.OnGlobalLayoutListener {

        final ProfileLoadedAction owner;

        PagerSetupListener(final ProfileLoadedAction owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onGlobalLayout() {
            // Removed first so later layout passes do not set up the pager again.
            this.owner.owner.header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The real header height is known only after layout.
            this.owner.owner.headerHeight = this.owner.owner.header.getHeight();
            this.owner.owner.minScrollOffset = -(this.owner.owner.headerHeight) + this.owner.owner.toolbarHeight;
            final FragmentManager manager = this.owner.owner.getSupportFragmentManager();
            // The adapter is only attached while the fragment manager is still alive, since the
            // layout callback can arrive after the activity has started to go away.
            if ((manager != null) && (!(manager.isDestroyed()))) {
                this.owner.owner.pager.setAdapter(this.owner.owner.pagerAdapter);
                this.owner.owner.tabs.setOnPageChangeListener(this.owner.owner.pageChangeListener);
                this.owner.owner.tabs.setViewPager(this.owner.owner.pager);
                ViewPager pager = this.owner.owner.pager;
                int currentItem;
                // Pager position 2 is the first tab in right-to-left layouts, because
                // mirrorPosition maps it to tab 0, the videos list.
                if (UIUtils.isRtl()) {
                    currentItem = 2;
                }
                else {
                    currentItem = 0;
                }
                pager.setCurrentItem(currentItem);
            }
        }
    }

    /**
     * Failure handler for the combined load: it passes the error to UserAPI.handlerError and
     * replaces the spinner with the error view, whose retry text calls loadProfile again.
     */
    static class ProfileLoadFailedAction implements Action1 {

        final ProfileActivity owner;

        ProfileLoadFailedAction(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        public void onError(Throwable e) {
            UserAPI.handlerError(e, this.owner);
            this.owner.loadingView.setVisibility(View.GONE);
            this.owner.errorContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void call(Object o) {
            this.onError(((Throwable) o));
        }
    }

    /**
     * Zip function for loadProfile: it stores the apps on the user from the first stream and
     * returns that same user, so the success handler gets everything in one object.
     */
    static class AttachAppsToUser implements Func2<User, List<App>, User> {

        final ProfileActivity owner;

        AttachAppsToUser(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        // Attaches the user's apps to the loaded user.
        @Override
        public User call(User user, List<App> apps) {
            user.apps = apps;
            return user;
        }

    }

    /**
     * Toolbar back arrow; closes the screen just like the home menu item.
     */
    static class BackArrowClickListener implements View.OnClickListener {

        final ProfileActivity owner;

        BackArrowClickListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            this.owner.finish();
        }
    }

    static class GameIconClickListener implements View.OnClickListener {

        final App app;
        final ProfileActivity owner;

        GameIconClickListener(final ProfileActivity owner, final App app) {
            super();
            this.owner = owner;
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            AppActivity.launch(this.owner, this.app);
        }
    }

    static class AllGamesClickListener implements View.OnClickListener {

        final ProfileActivity owner;

        AllGamesClickListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            MyGameActivity.start(this.owner, this.owner.userId);
        }
    }

    static class EditProfileClickListener implements View.OnClickListener {

        final ProfileActivity owner;

        EditProfileClickListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            AccountActivity.openAccountEdit(this.owner);
        }
    }

    /**
     * Keeps the header in step with the selected tab and stops parent views from taking touches
     * while the pager moves.
     */
    static class HeaderPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        final ProfileActivity owner;

        HeaderPageChangeListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            boolean disallow;
            ViewPager pager = this.owner.pager;
            // While the pager is dragging or settling, it asks its parents not to intercept
            // touches.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                disallow = false;
            }
            else {
                disallow = true;
            }
            // Passing false when the pager is idle lets parents intercept touches again.
            pager.requestDisallowInterceptTouchEvent(disallow);
        }

        @Override
        public void onPageSelected(int position) {
            // Switching tabs ends any header drag tint.
            if (this.owner.headerTinted) {
                this.owner.headerTinted = false;
                this.owner.header.setBackgroundColor(this.owner.headerColor);
            }

            this.owner.currentPage = position;
            // SparseIntArray returns 0 for a page with no saved offset, so a tab never scrolled
            // shows the header fully expanded.
            this.owner.header.animate().translationY(((float) this.owner.scrollPositions.get(position)));
        }
    }

    /**
     * Builds the three tab fragments and their titles from the loaded user; every pager position
     * is mapped with mirrorPosition before it picks a tab.
     */
    static class ProfilePagerAdapter extends FragmentPagerAdapter {

        final ProfileActivity owner;

        ProfilePagerAdapter(final ProfileActivity owner, final FragmentManager fragmentManager) {
            super(fragmentManager);
            this.owner = owner;
        }

        @Override
        public int getCount() {
            // One page for each tab title in the string array; the mirroring and the switch cases
            // below expect three.
            return this.owner.tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            // The mapped position also indexes tabTitles, so the label and count always belong to
            // the same tab.
            position = ProfileActivity.mirroredPosition(this.owner, position);
            switch (position) {
                case 1: {
                    // Reads owner.user, so the adapter may only be attached once a user is loaded,
                    // as PagerSetupListener does. The title is the count, a newline, then the label.
                    title = StringUtils.formatNumber(this.owner.user.num_following) + "\n" + this.owner.tabTitles[position];
                    break;
                }
                case 2: {
                    title = StringUtils.formatNumber(this.owner.user.num_followers) + "\n" + this.owner.tabTitles[position];
                    break;
                }
                // Position 0, and any other value, shows the video count.
                default: {
                    title = StringUtils.formatNumber(this.owner.user.num_videos) + "\n" + this.owner.tabTitles[position];
                }
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {
            BaseHeaderListFragment fragment = null;
            position = ProfileActivity.mirroredPosition(this.owner, position);
            // The videos tab gets the whole user, while the two follow lists get only the user id;
            // a position outside 0 to 2 yields null.
            switch (position) {
                case 0: {
                    fragment = VideosFragment.newInstance(this.owner.user);
                    break;
                }
                case 1: {
                    fragment = FollowingFragment.newInstance(this.owner.user.id);
                    break;
                }
                case 2: {
                    fragment = FollowersFragment.newInstance(this.owner.user.id);
                    break;
                }
            }

            return fragment;
        }
    }

    /**
     * Re-measures the header once after a configuration change and recomputes the scroll floor,
     * leaving the pager as it is.
     */
    static class HeaderRemeasureListener implements ViewTreeObserver.OnGlobalLayoutListener {

        final ProfileActivity owner;

        HeaderRemeasureListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onGlobalLayout() {
            // Removed first so it measures only on the first layout after the change.
            this.owner.header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.owner.headerHeight = this.owner.header.getHeight();
            this.owner.minScrollOffset = -(this.owner.headerHeight) + this.owner.toolbarHeight;
        }
    }

    /**
     * Handler for the error view's retry text.
     */
    static class RetryClickListener implements View.OnClickListener {

        final ProfileActivity owner;

        RetryClickListener(final ProfileActivity owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // Hides the error view, shows the spinner and starts the whole profile load again.
            this.owner.loadProfile();
        }
    }
}
