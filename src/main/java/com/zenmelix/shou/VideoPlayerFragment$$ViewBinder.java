/*
 * Binds VideoPlayerFragment's sixteen view fields from its inflated layout and clears all of them
 * in unbind. Every id is looked up as required, so the layout must contain each one of them. The
 * fragment's fields are assigned directly from this class in the same package, so they cannot be
 * private.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the fragment's view fields from the inflated layout by id. castView converts each view to
 * the field's declared type. The quoted names label the field in any binding error.
 */
public class VideoPlayerFragment$$ViewBinder<T extends VideoPlayerFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * A lookup that throws stops bind midway: the fields before it stay set and those after it
     * stay untouched.
     */
    @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted labels use m-prefixed names that differ from the fields they fill. An error
        // naming 'mTextureView' concerns textureView, and one naming 'mFullscreenBtn' concerns
        // fullscreenButton.
        view = finder.findRequiredView(source, R.id.texture, "field 'mTextureView'");
        target.textureView = finder.castView(view, R.id.texture, "field 'mTextureView'");
        view = finder.findRequiredView(source, R.id.cover, "field 'mCover'");
        target.cover = finder.castView(view, R.id.cover, "field 'mCover'");
        // Plain View fields need no cast.
        target.wholePanel = finder.findRequiredView(source, R.id.whole_panel, "field 'mWholePanel'");
        target.controllers = finder.findRequiredView(source, R.id.controllers, "field 'mControllers'");
        target.infoPanel = finder.findRequiredView(source, R.id.info_panel, "field 'mInfoPanel'");
        target.loading = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
        // From here on, each view passes through castView. A widget in the layout whose type does
        // not fit its field fails there, with this id and label in the message.
        view = finder.findRequiredView(source, R.id.seek_bar, "field 'mSeekBar'");
        target.seekBar = finder.castView(view, R.id.seek_bar, "field 'mSeekBar'");
        view = finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
        target.titleView = finder.castView(view, R.id.title, "field 'mTitleView'");
        view = finder.findRequiredView(source, R.id.start_text, "field 'mStartText'");
        target.startText = finder.castView(view, R.id.start_text, "field 'mStartText'");
        view = finder.findRequiredView(source, R.id.end_text, "field 'mEndText'");
        target.endText = finder.castView(view, R.id.end_text, "field 'mEndText'");
        view = finder.findRequiredView(source, R.id.play_pause, "field 'mPlayPause'");
        target.playPause = finder.castView(view, R.id.play_pause, "field 'mPlayPause'");
        view = finder.findRequiredView(source, R.id.error_text, "field 'mErrorText'");
        target.errorText = finder.castView(view, R.id.error_text, "field 'mErrorText'");
        view = finder.findRequiredView(source, R.id.live, "field 'mLiveView'");
        target.liveView = finder.castView(view, R.id.live, "field 'mLiveView'");
        view = finder.findRequiredView(source, R.id.rotate, "field 'mRotateView'");
        target.rotateView = finder.castView(view, R.id.rotate, "field 'mRotateView'");
        view = finder.findRequiredView(source, R.id.share, "field 'mShareView'");
        target.shareView = finder.castView(view, R.id.share, "field 'mShareView'");
        view = finder.findRequiredView(source, R.id.fullscreen, "field 'mFullscreenBtn'");
        target.fullscreenButton = finder.castView(view, R.id.fullscreen, "field 'mFullscreenBtn'");
    }

    /**
     * Clears every binding so the fragment holds no views after its layout is torn down. Code
     * reading these fields afterwards gets null.
     */
    @Override public void unbind(T target) {
        // The lines follow the same order as bind, one per bound field, which makes a missing pair
        // easy to spot when fields are added.
        target.textureView = null;
        target.cover = null;
        target.wholePanel = null;
        target.controllers = null;
        target.infoPanel = null;
        target.loading = null;
        target.seekBar = null;
        target.titleView = null;
        target.startText = null;
        target.endText = null;
        target.playPause = null;
        target.errorText = null;
        target.liveView = null;
        target.rotateView = null;
        target.shareView = null;
        target.fullscreenButton = null;
    }
}
