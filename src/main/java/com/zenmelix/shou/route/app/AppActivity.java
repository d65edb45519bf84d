/*
 * Shows a detail screen for one app. A header with poster, icon, name and an open-or-get button
 * sits above a three-tab ViewPager of list fragments, under a toolbar that fades in as a list
 * scrolls. launch packs id, name, icon and poster URL into the intent, and onCreate reads them,
 * binds views, sets up toolbar and header, then fetches the full App record that drives the action
 * button and like icon. Tab fragments report scrolls through onScroll, which moves the shared
 * header, saves its offset per pager position in pageScrollOffsets, and sets toolbar alpha and
 * status bar color. Selecting a page animates the header back to that page's saved offset.
 */
package com.zenmelix.shou.route.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.ContextUtils;
import io.vec.util.ImageMemoryCache;
import io.vec.util.UIUtils;
import io.vec.util.widget.PagerSlidingTabStrip;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class AppActivity extends BaseEventActivity
    implements View.OnClickListener,
               BaseHeaderListFragment.OnFragmentInteractionListener
{
  /**
   * Pixel height of the toolbar dimension; it is also added into headerHeight.
   */
  private int toolbarHeight;

  /**
   * Header translationY saved per pager position; SparseIntArray returns 0 for a page never
   * scrolled, so switching to it shows the full header.
   */
  SparseIntArray pageScrollOffsets;
  /**
   * Loaded in onCreate; its length sets the page count, while getItem only builds fragments for
   * logical indices 0 to 2.
   */
  String[] tabTitles;
  App app;
  String appId;
  /**
   * Set by updateActionButton and read by onClick to choose between launching the app and opening
   * its store page.
   */
  private boolean isInstalled;
  private Drawable toolbarBackground;
  /**
   * Status bar color while the header is fully shown (ratio 0); statusBarToColor is reached at
   * ratio 1.
   */
  private int statusBarFromColor;
  private int statusBarToColor;
  private ImageLoader imageLoader;
  private MenuItem likeMenuItem;

  PagerSlidingTabStrip tabStrip;
  ViewPager pager;
  View headerView;
  Toolbar toolbar;
  NetworkImageView thumbnailView;
  ImageView iconView;
  TextView appNameView;
  Button actionButton;

  AppAPI appApi;
  /**
   * Most negative header translationY, set in initViews, so scrolling never moves the header above
   * this point.
   */
  private int minTranslation;
  /**
   * Detail header plus toolbar height, handed to the tab fragments through getHeaderHeight.
   */
  private int headerHeight;

  /**
   * Starts as an empty subscription so onDestroy can unsubscribe even if no request was made; each
   * request replaces it.
   */
  private Subscription subscription = Subscriptions.empty();

  /*package*/ int currentPage = 0;
  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      // Holds the pager position, not the logical tab, which is why onScroll remaps a fragment's
      // page index before comparing.
      currentPage = position;
      // Animates the shared header to the offset saved for the new page, or to 0 for a page not
      // yet scrolled.
      headerView.animate()
                .translationY(pageScrollOffsets.get(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // While a swipe is dragging or settling, parents are asked not to steal the touch stream;
      // returning to idle lifts that request.
      pager.requestDisallowInterceptTouchEvent(state != ViewPager.SCROLL_STATE_IDLE);
    }
  };


  public FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
    @Override
    public Fragment getItem(int position) {
      BaseHeaderListFragment fragment = null;
      // Pager position is mapped to a logical tab: 0 videos, 1 people, 2 recommended; any other
      // index leaves the fragment null.
      switch (remapTabIndex(position)) {
        case 0:
          fragment = AppVideosFragment.newInstance(appId);
          break;
        case 1:
          fragment = PeopleFragment.newInstance(appId);
          break;
        case 2:
          fragment = AppRecommendedFragment.newInstance(appId);
          break;
      }

      return fragment;
    }

    @Override
    public int getCount() {
      return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles are indexed by logical tab, so in RTL pager position 0 shows the third title.
      return tabTitles[remapTabIndex(position)];
    }
  };

  /**
   * Swaps 0 and 2 and keeps 1, so applying it twice returns the input; the same function maps
   * pager position to logical tab and back.
   */
  private int remapTabIndex(int position) {
    // reverse the tabs in RTL layouts (fragments and titles included)
    if (UIUtils.isRtl()) {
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

  private int interpolateColor(final int a, final int b, final float proportion) {
    // Blends a and b by proportion and truncates; a=0, b=200, proportion 0.25 gives 0*0.25 +
    // 200*0.75 = 150.
    return (int) ((a * proportion) + (b * (1 - proportion)));
  }

  private void setToolbarAlpha(float ratio) {
    // A ratio from 0 to 1 becomes an alpha from 0 to 255; 0.5 gives 127.
    int alpha = (int) (255 * ratio);
    toolbarBackground.setAlpha(alpha);
    toolbar.setBackground(toolbarBackground);
    // The title uses the same alpha on white, so the text fades in together with the background.
    toolbar.setTitleTextColor(Color.argb(alpha, 0xff, 0xff, 0xff));
  }

  /**
   * The extras written here are read back in onCreate, initToolbar and initViews; app.icon is
   * dereferenced without a check, while the header image is added only when a poster exists.
   */
  public static void launch(Activity activity, App app) {
    Intent intent = new Intent(activity, AppActivity.class);
    intent.putExtra("appId", app.id);
    intent.putExtra("appName", app.label);
    intent.putExtra("icon", app.icon.medium_url);
    if (app.poster != null) {
      intent.putExtra("detail:header:image", app.poster.medium_url);
    }
    activity.startActivity(intent);
  }

  private void updateActionButton(App app) {
    // The button is hidden unless the platform is "android" (case ignored) and a package name is
    // present.
    if (!"android".equalsIgnoreCase(app.platform) || TextUtils.isEmpty(app.package_name)) {
      actionButton.setVisibility(View.GONE);
    } else {
      // Install state is read at this moment and reused by onClick until the next call from
      // onResume or a fresh load.
      isInstalled = ContextUtils.isPackageInstalled(this, app.package_name);
      if (isInstalled) {
        actionButton.setText(R.string.action_open_it);
      } else {
        actionButton.setText(R.string.action_get_it);
      }
      actionButton.setVisibility(View.VISIBLE);
    }
  }

  @TargetApi(21)
  private void updateStatusBarColor(float ratio) {
    // Window status bar color can only be set from Lollipop on; older versions skip the blend.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Passing 1 - ratio gives from*(1-ratio) + to*ratio per channel; with channels 0 and 100 at
      // ratio 0.5 the result is 50.
      int r = interpolateColor(Color.red(statusBarFromColor), Color.red(statusBarToColor), 1 - ratio);
      int g = interpolateColor(Color.green(statusBarFromColor), Color.green(statusBarToColor), 1 - ratio);
      int b = interpolateColor(Color.blue(statusBarFromColor), Color.blue(statusBarToColor), 1 - ratio);
      getWindow().setStatusBarColor(Color.rgb(r, g, b));
    }
  }

  private void initToolbar() {
    toolbar.setTitle(getIntent().getStringExtra("appName"));
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Finishing through ActivityCompat lets a shared element transition run in reverse where
        // supported.
        ActivityCompat.finishAfterTransition(AppActivity.this);
      }
    });

    // Keeps the toolbar's own background drawable so setToolbarAlpha can change its alpha; the
    // toolbar starts fully transparent over the header.
    toolbarBackground = toolbar.getBackground();
    setSupportActionBar(toolbar);
    setToolbarAlpha(0);
  }

  private void toggleLike() {
    // Does nothing until the menu is inflated and the app details have loaded.
    if (likeMenuItem == null || app == null) return;
    // The request follows the current like state; on success the returned App replaces the field
    // and the icon is redrawn from it, while a failure only shows a toast and leaves the state
    // unchanged.
    if (app.is_liked_by) {
      subscription = appApi.unlike(app.id).subscribe(new Action1<App>() {
        @Override
        public void call(App app) {
          AppActivity.this.app = app;
          updateLikeIcon();
          Toast.makeText(AppActivity.this, R.string.removed_to_favorites, Toast.LENGTH_SHORT).show();
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          Toast.makeText(AppActivity.this, R.string.remove_favorite_error, Toast.LENGTH_LONG).show();
        }
      });
    } else {
      subscription = appApi.like(app.id).subscribe(new Action1<App>() {
        @Override
        public void call(App app) {
          AppActivity.this.app = app;
          updateLikeIcon();
          Toast.makeText(AppActivity.this, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
        }
      }, new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          Toast.makeText(AppActivity.this, R.string.add_favorite_error, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  /*package*/ final void updateLikeIcon() {
    // Also runs from request callbacks, so it skips work while the activity is finishing.
    if (app != null && likeMenuItem != null && !isFinishing()) {
      if (app.is_liked_by) {
        likeMenuItem.setIcon(R.drawable.ic_favorite_white_24dp);
      } else {
        likeMenuItem.setIcon(R.drawable.ic_favorite_border_white_24dp);
      }
    }
  }

  private void initViews() {
    // initialize the toolbar heights
    toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    headerHeight = getResources().getDimensionPixelSize(R.dimen.detail_header_height) + toolbarHeight;

    // Before layout the toolbar height is 0, so this value only stands when actionBarSize can't be
    // resolved from the theme.
    int toolbarMinimumHeight = toolbar.getHeight();

    // calculate the actionBarHeight
    TypedValue typedValue = new TypedValue();
    if (getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true)) {
      toolbarMinimumHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
    }
    // Example: detail header 200, toolbar 56, action bar 56 gives headerHeight 256 and
    // minTranslation -256 + 56 + 56 = -144.
    minTranslation = -headerHeight + toolbarMinimumHeight + toolbarHeight;

    // A limit of 3 keeps all three tab fragments alive, so their scroll positions survive
    // switching tabs.
    pager.setOffscreenPageLimit(3);
    Intent intent = getIntent();
    tabStrip.setTextColorResource(R.drawable.tab_text_color);

    actionButton.setOnClickListener(this);
    appNameView.setText(intent.getStringExtra("appName"));
    // set the transition name
    ViewCompat.setTransitionName(thumbnailView, "detail:header:image");

    String headerUrl = intent.getStringExtra("detail:header:image");
    if (!TextUtils.isEmpty(headerUrl)) {
      // A cached bitmap is shown at once, for example during the shared element transition, before
      // the URL is handed to the loader; otherwise a default image shows while it loads.
      Bitmap bitmap = ImageMemoryCache.INSTANCE.getBitmap(headerUrl);
      if (bitmap != null) {
        thumbnailView.setImageBitmap(bitmap);
        thumbnailView.setImageUrl(headerUrl, imageLoader);
      } else {
        thumbnailView.setImageUrl(headerUrl, imageLoader);
        thumbnailView.setDefaultImageResId(R.drawable.streamer_bkg);
      }
    }
    Picasso.with(this).load(intent.getStringExtra("icon")).placeholder(R.drawable.thumbnail).fit().centerCrop().into(iconView);
  }

  @Override
  public int getHeaderHeight() {
    return headerHeight;
  }

  /**
   * Estimates list scroll from the first visible child and assumes every row has that child's
   * height. Example: first visible 3, row height 100, top -30, header 400 gives 400 + 300 + 30 =
   * 730; first visible 0 with top -20 gives 20; an empty list gives 0.
   */
  public int computeScrollY(AbsListView listView, View header) {
    int itemPosition = 0;
    View item = listView.getChildAt(itemPosition);
    int scrollY = 0;
    if (item != null) {
      int firstVisiblePosition = listView.getFirstVisiblePosition();
      int top = item.getTop();
      if (firstVisiblePosition >= 1) {
        scrollY = header.getHeight();
      }
      int itemHeight = item.getHeight();
      scrollY += itemHeight * firstVisiblePosition -top;
    }
    return scrollY;
  }

  @Override
  public void onScroll(int page, AbsListView listView, View header) {
    int scrollY = computeScrollY(listView, header);
    // The header follows the scroll but stops at minTranslation: scrollY 730 with minimum -144
    // gives -144.
    int posY = Math.max(-scrollY, minTranslation);

    // scroll distance over which the toolbar fades in
    int toolbarRange = getResources().getDimensionPixelSize(R.dimen.header_height) - toolbar.getHeight();

    // page is the fragment's logical index, so it is remapped to a pager position; scroll reports
    // from fragments that aren't on screen are ignored.
    int position = remapTabIndex(page);
    // set translation
    if (currentPage == position) {
      pageScrollOffsets.put(currentPage, posY);
      headerView.setTranslationY(posY);
      float alpha = 0f;
      if (scrollY > 0 && headerHeight > 0) {
        // Alpha is scrollY clamped to the range, divided by the range: range 200 and scrollY 50
        // give 0.25, and anything past 200 gives 1.
        alpha =  (float)Math.min(Math.max(scrollY, 0), toolbarRange) / toolbarRange;
      }

      setToolbarAlpha(alpha);
      // set status bar
      updateStatusBarColor(alpha);
    }
  }

  @Override
  public void onHeaderTouchEvent(MotionEvent motionEvent) {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_app_action:
        if (app != null) {
          // Logs the event with the package name before either opening the app or going to the
          // store.
          ShouApplication.logEvent(AppActivity.this, "Content consumption", "Game opened", app.package_name);
          // Uses the install state read when the details loaded or the screen last resumed.
          if (isInstalled) {
            ContextUtils.launchApp(this, app.package_name);
          } else {
            ContextUtils.openMarketPage(this, app.package_name, app.store_url);
          }
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawableResource(R.color.bg_app_activity);
    appApi = new AppAPI(this);
    // These fields must exist before the pager adapter is attached below, since getCount and
    // getPageTitle read tabTitles.
    pageScrollOffsets = new SparseIntArray();
    imageLoader = new ImageLoader(Volley.newRequestQueue(this),ImageMemoryCache.INSTANCE);
    tabTitles = getResources().getStringArray(R.array.profile_tabs);
    statusBarFromColor = getResources().getColor(android.R.color.black);
    statusBarToColor = getResources().getColor(R.color.primary_dark);

    setContentView(R.layout.activity_app);
    // Fills the view fields, so initToolbar and initViews must come after it.
    ButterKnife.bind(this);

    initToolbar();
    initViews();
    // appId is read before the adapter is attached, because getItem passes it to each new
    // fragment.
    appId = getIntent().getStringExtra("appId");
    // Success stores the App and refreshes the action button and like icon; failure shows a
    // network error and leaves app null, so the button and like action stay inactive.
    subscription = AppObservable.bindActivity(this, appApi.show(appId)).subscribe(new Action1<App>() {
      @Override
      public void call(App app) {
        AppActivity.this.app = app;
        updateActionButton(app);
        updateLikeIcon();
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        throwable.printStackTrace();
        Toast.makeText(AppActivity.this, R.string.errNet, Toast.LENGTH_LONG).show();
      }
    });

    ViewCompat.setElevation(tabStrip, 0);
    pager.setAdapter(pagerAdapter);
    // The listener is given to the tab strip, which is tied to the pager on the next line.
    tabStrip.setOnPageChangeListener(pageChangeListener);
    tabStrip.setViewPager(pager);
    // Opens on the pager position that holds the videos tab: 2 in RTL, otherwise 0.
    pager.setCurrentItem(UIUtils.isRtl() ? 2 : 0);

  }

  @Override
  protected void onResume() {
    super.onResume();
    // An install or removal made in the store shows when the screen comes back.
    if (app != null) updateActionButton(app);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.activity_app, menu);
    // Until this runs, toggleLike and updateLikeIcon do nothing.
    likeMenuItem = menu.findItem(R.id.action_favorite);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    subscription.unsubscribe();
    if (subscription != null) {
      subscription.unsubscribe();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The favorite item is always reported as handled; other items go to the superclass.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_favorite:
        toggleLike();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }
}
