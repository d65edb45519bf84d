/*
 * Looks up each view of the activity's layout by id through the Finder, casts it to the type of
 * the matching AppActivity field, and stores it there. unbind clears the same eight fields to
 * null. bind has to run after the activity's content view is set, because every lookup is required
 * and fails when the id is not in the source.
 */
package com.zenmelix.shou.route.app;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.android.volley.toolbox.NetworkImageView;
import com.zenmelix.shou.R;

import io.vec.util.widget.PagerSlidingTabStrip;

public class AppActivity$$ViewBinder<T extends AppActivity> implements ViewBinder<T> {
  /**
   * findRequiredView raises an error carrying the given description when the id is missing, so the
   * layout must hold all eight ids.
   */
  @Override public void bind(Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.tabs, "field 'mTabs'");
    target.tabStrip = (PagerSlidingTabStrip) finder.castView(view, R.id.tabs, "field 'mTabs'");
    view = (View) finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.pager = (ViewPager) finder.castView(view, R.id.pager, "field 'mPager'");
    // No castView step is needed here because headerView is declared as a plain View.
    target.headerView = (View) finder.findRequiredView(source, R.id.header, "field 'mHeaderView'");
    view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = (View) finder.findRequiredView(source, R.id.image_view, "field 'mThumbnailView'");
    target.thumbnailView = (NetworkImageView) finder.castView(view, R.id.image_view, "field 'mThumbnailView'");
    view = (View) finder.findRequiredView(source, R.id.icon_view, "field 'mIconView'");
    target.iconView = (ImageView) finder.castView(view, R.id.icon_view, "field 'mIconView'");
    view = (View) finder.findRequiredView(source, R.id.app_name_view, "field 'mAppNameView'");
    target.appNameView = (TextView) finder.castView(view, R.id.app_name_view, "field 'mAppNameView'");
    view = (View) finder.findRequiredView(source, R.id.btn_app_action, "field 'mActionBtn'");
    target.actionButton = (Button) finder.castView(view, R.id.btn_app_action, "field 'mActionBtn'");
  }

  /**
   * Clears exactly the fields that bind set, so the activity stops referencing its old views.
   */
  @Override public void unbind(T target) {
    target.tabStrip = null;
    target.pager = null;
    target.headerView = null;
    target.toolbar = null;
    target.thumbnailView = null;
    target.iconView = null;
    target.appNameView = null;
    target.actionButton = null;
  }
}
