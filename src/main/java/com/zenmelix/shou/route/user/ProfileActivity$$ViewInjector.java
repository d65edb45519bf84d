package com.zenmelix.shou.route.user;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.R;

import io.vec.util.widget.FollowButton;
import io.vec.util.widget.PagerSlidingTabStrip;

/**
 * Fills ProfileActivity's view fields from the views with these ids. The quoted strings name each
 * field.
 */
public class ProfileActivity$$ViewInjector<T extends ProfileActivity> implements ButterKnife.Injector<T> {
  /**
   * onCreate calls this after setContentView, so the ids belong to activity_profile.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.toolbar = (Toolbar) finder.a((View) finder.a(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    target.tabs = (PagerSlidingTabStrip) finder.a((View) finder.a(source, R.id.tabs, "field 'mTabs'"), R.id.tabs, "field 'mTabs'");
    target.pager = (ViewPager) finder.a((View) finder.a(source, R.id.pager, "field 'mPager'"), R.id.pager, "field 'mPager'");
    target.gamesContainer = (LinearLayout) finder.a((View) finder.a(source, R.id.games, "field 'mGames'"), R.id.games, "field 'mGames'");
    // header, loadingView and errorContainer are plain Views, so no typed lookup is needed.
    target.header = (View) finder.a(source, R.id.header, "field 'mHeader'");
    target.loadingView = (View) finder.a(source, R.id.loading, "field 'mLoading'");
    target.errorContainer = (View) finder.a(source, R.id.error_container, "field 'mErrorContainer'");
    target.retryView = (TextView) finder.a((View) finder.a(source, R.id.retry, "field 'mRetryView'"), R.id.retry, "field 'mRetryView'");
    target.avatarView = (ImageView) finder.a((View) finder.a(source, R.id.profile_photo, "field 'mAvatarView'"), R.id.profile_photo, "field 'mAvatarView'");
    target.displayNameText = (TextView) finder.a((View) finder.a(source, R.id.display_name, "field 'mDisplayNameText'"), R.id.display_name, "field 'mDisplayNameText'");
    target.viewsText = (TextView) finder.a((View) finder.a(source, R.id.shou_views, "field 'mViewsText'"), R.id.shou_views, "field 'mViewsText'");
    target.biographyText = (TextView) finder.a((View) finder.a(source, R.id.profile_biography, "field 'mBiographyText'"), R.id.profile_biography, "field 'mBiographyText'");
    target.followButton = (FollowButton) finder.a((View) finder.a(source, R.id.userprofile_following_button, "field 'mFollowButton'"), R.id.userprofile_following_button, "field 'mFollowButton'");
    target.editProfileButton = (TextView) finder.a((View) finder.a(source, R.id.edit_profile, "field 'mEditProfileBtn'"), R.id.edit_profile, "field 'mEditProfileBtn'");
  }

  /**
   * Clears every field set in inject. A field added there should be cleared here too.
   */
  @Override public void reset(T target) {
    target.toolbar = null;
    target.tabs = null;
    target.pager = null;
    target.gamesContainer = null;
    target.header = null;
    target.loadingView = null;
    target.errorContainer = null;
    target.retryView = null;
    target.avatarView = null;
    target.displayNameText = null;
    target.viewsText = null;
    target.biographyText = null;
    target.followButton = null;
    target.editProfileButton = null;
  }
}
