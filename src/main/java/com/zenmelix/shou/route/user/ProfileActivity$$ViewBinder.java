/*
 * Connects ProfileActivity to its layout. bind looks up each view by resource id, casts it to the
 * field's type and stores it on the target, and unbind sets the same fourteen fields back to null.
 * Both write the fields directly, so the fields must stay visible to this package.
 */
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
public class ProfileActivity$$ViewBinder<T extends ProfileActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * onCreate calls this after setContentView, so the ids belong to activity_profile.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // findRequiredView throws when the id is absent from source, so a layout missing any of these
    // ids fails here rather than leaving a null field. castView then checks the view against the
    // field's type.
    target.toolbar = (Toolbar) finder.castView((View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    target.tabs = (PagerSlidingTabStrip) finder.castView((View) finder.findRequiredView(source, R.id.tabs, "field 'mTabs'"), R.id.tabs, "field 'mTabs'");
    target.pager = (ViewPager) finder.castView((View) finder.findRequiredView(source, R.id.pager, "field 'mPager'"), R.id.pager, "field 'mPager'");
    // The view under R.id.games must be a LinearLayout or a subclass, because it is stored as one.
    target.gamesContainer = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.games, "field 'mGames'"), R.id.games, "field 'mGames'");
    // header, loadingView and errorContainer are plain Views, so no typed lookup is needed.
    target.header = (View) finder.findRequiredView(source, R.id.header, "field 'mHeader'");
    target.loadingView = (View) finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.errorContainer = (View) finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    // retryView is typed TextView, so whatever the layout puts under R.id.retry has to be a
    // TextView or a subclass.
    target.retryView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.retry, "field 'mRetryView'"), R.id.retry, "field 'mRetryView'");
    target.avatarView = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.profile_photo, "field 'mAvatarView'"), R.id.profile_photo, "field 'mAvatarView'");
    target.displayNameText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.display_name, "field 'mDisplayNameText'"), R.id.display_name, "field 'mDisplayNameText'");
    target.viewsText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.shou_views, "field 'mViewsText'"), R.id.shou_views, "field 'mViewsText'");
    target.biographyText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.profile_biography, "field 'mBiographyText'"), R.id.profile_biography, "field 'mBiographyText'");
    // FollowButton is a custom widget, so the layout must declare that class itself under this id,
    // not a plain button.
    target.followButton = (FollowButton) finder.castView((View) finder.findRequiredView(source, R.id.userprofile_following_button, "field 'mFollowButton'"), R.id.userprofile_following_button, "field 'mFollowButton'");
    // editProfileButton is a TextView field, so a Button, which extends TextView, also fits under
    // this id.
    target.editProfileButton = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.edit_profile, "field 'mEditProfileBtn'"), R.id.edit_profile, "field 'mEditProfileBtn'");
  }

  /**
   * Clears every field set in bind. A field added there should be cleared here too.
   */
  @Override public void unbind(T target) {
    // The order of these assignments has no meaning. Each one only drops the reference, and a
    // field read after this without a new bind is null.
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
