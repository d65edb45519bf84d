/*
 * Connects a VideoPlayerActivity to its layout by filling its view fields. bind looks up each
 * required view by resource id in source through the Finder and stores it in the matching field of
 * target. unbind later sets those same fields back to null. The description strings, such as
 * "field 'mRoot'", name the field in the error raised when a view is missing or has the wrong
 * type.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

/**
 * T is bounded to VideoPlayerActivity so bind can write its fields directly, which means those
 * fields cannot be private.
 */
public class VideoPlayerActivity$$ViewBinder<T extends com.zenmelix.shou.VideoPlayerActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override 
  public void bind(Finder finder, final T target, Object source) {
    // One local is reused for every lookup: each pair of lines finds a view and then assigns it.
    View view;
    // Fields declared as View need no cast check, so only the typed fields below go through
    // castView, which reports a type mismatch with the field's description.
    view = (View) finder.findRequiredView(source, 2131558491, "field 'mRoot'");
    target.mRoot = (View) view;
    view = (View) finder.findRequiredView(source, 2131558483, "field 'mHeaderView'");
    target.mHeaderView = (View) view;
    view = (View) finder.findRequiredView(source, 2131558536, "field 'mProgressContainer'");
    target.mProgressContainer = (View) view;
    view = (View) finder.findRequiredView(source, 2131558528, "field 'mPlayerLayout'");
    target.mPlayerLayout = (FrameLayout) finder.castView(view, 2131558528, "field 'mPlayerLayout'");
    view = (View) finder.findRequiredView(source, 2131558535, "field 'mInfoLayout'");
    target.mInfoLayout = (FrameLayout) finder.castView(view, 2131558535, "field 'mInfoLayout'");
    view = (View) finder.findRequiredView(source, 2131558534, "field 'mMsgLayout'");
    target.mMsgLayout = (FrameLayout) finder.castView(view, 2131558534, "field 'mMsgLayout'");
    view = (View) finder.findRequiredView(source, 2131558529, "field 'mMsgContainer'");
    target.mMsgContainer = (RelativeLayout) finder.castView(view, 2131558529, "field 'mMsgContainer'");
    view = (View) finder.findRequiredView(source, 2131558533, "field 'mVideoInfoView'");
    target.mVideoInfoView = (ImageButton) finder.castView(view, 2131558533, "field 'mVideoInfoView'");
    view = (View) finder.findRequiredView(source, 2131558515, "field 'mAvatarView'");
    target.mAvatarView = (ImageView) finder.castView(view, 2131558515, "field 'mAvatarView'");
    view = (View) finder.findRequiredView(source, 2131558531, "field 'mPlatformView'");
    target.mPlatformView = (TextView) finder.castView(view, 2131558531, "field 'mPlatformView'");
    view = (View) finder.findRequiredView(source, 2131558532, "field 'mModelView'");
    target.mModelView = (TextView) finder.castView(view, 2131558532, "field 'mModelView'");
  }

  /**
   * This clears every field that bind sets. A field added to bind needs a matching line here,
   * or unbind will leave it holding its old view.
   */
  @Override public void unbind(T target) {
    // Dropping these references lets the views of a destroyed layout be garbage collected while
    // the activity object lives on.
    target.mRoot = null;
    target.mHeaderView = null;
    target.mProgressContainer = null;
    target.mPlayerLayout = null;
    target.mInfoLayout = null;
    target.mMsgLayout = null;
    target.mMsgContainer = null;
    target.mVideoInfoView = null;
    target.mAvatarView = null;
    target.mPlatformView = null;
    target.mModelView = null;
  }
}
