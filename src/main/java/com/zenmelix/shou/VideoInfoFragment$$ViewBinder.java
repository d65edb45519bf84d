/*
 * Fills VideoInfoFragment's ten view fields from its inflated layout, and unbind sets them back to
 * null. The fragment's fields are written directly from this class in the same package, so they
 * cannot be private.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife.Finder;

/**
 * Binds the @Bind fields of VideoInfoFragment from its layout (javac runs without annotation
 * processing, so this binder is written by hand).
 */
public class VideoInfoFragment$$ViewBinder<T extends com.zenmelix.shou.VideoInfoFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    // findRequiredView throws when the id is absent, with the quoted field name in the message, so
    // the layout must contain all ten ids.
    target.appPanelView = finder.findRequiredView(source, R.id.appPanel, "field 'appPanelView'");
    View view;
    // view is reused for each lookup whose result passes through castView. castView reports the id
    // and field name if the widget's type does not fit the field.
    view = finder.findRequiredView(source, R.id.viewers, "field 'viewersView'");
    target.viewersView = finder.castView(view, R.id.viewers, "field 'viewersView'");
    view = finder.findRequiredView(source, R.id.like, "field 'likersView'");
    target.likersView = finder.castView(view, R.id.like, "field 'likersView'");
    target.likeProgress = finder.findRequiredView(source, R.id.mLikeProgress, "field 'likeProgress'");
    view = finder.findRequiredView(source, R.id.hate, "field 'hatersView'");
    target.hatersView = finder.castView(view, R.id.hate, "field 'hatersView'");
    target.hatersProgress = finder.findRequiredView(source, R.id.mHatersProgress, "field 'hatersProgress'");
    view = finder.findRequiredView(source, R.id.appIcon, "field 'appIconView'");
    target.appIconView = finder.castView(view, R.id.appIcon, "field 'appIconView'");
    view = finder.findRequiredView(source, R.id.appName, "field 'appNameText'");
    target.appNameText = finder.castView(view, R.id.appName, "field 'appNameText'");
    view = finder.findRequiredView(source, R.id.mBiographyText, "field 'biographyText'");
    target.biographyText = finder.castView(view, R.id.mBiographyText, "field 'biographyText'");
    view = finder.findRequiredView(source, R.id.mAppActionView, "field 'appActionView'");
    target.appActionView = finder.castView(view, R.id.mAppActionView, "field 'appActionView'");
  }

  /**
   * Nulls the same ten fields that bind sets, so the fragment keeps no views after unbinding. Any
   * field added to bind needs its line here too.
   */
  @Override public void unbind(T target) {
    target.appPanelView = null;
    target.viewersView = null;
    target.likersView = null;
    target.likeProgress = null;
    target.hatersView = null;
    target.hatersProgress = null;
    target.appIconView = null;
    target.appNameText = null;
    target.biographyText = null;
    target.appActionView = null;
  }
}
