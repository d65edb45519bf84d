package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the fragment's view fields from the inflated layout by id. castView converts each view to
 * the field's declared type. The quoted names label the field in any binding error.
 */
public class VideoPlayerFragment$$ViewInjector<T extends VideoPlayerFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.a(source, R.id.texture, "field 'mTextureView'");
        target.textureView = finder.castView(view, R.id.texture, "field 'mTextureView'");
        view = finder.a(source, R.id.cover, "field 'mCover'");
        target.cover = finder.castView(view, R.id.cover, "field 'mCover'");
        // Plain View fields need no cast.
        target.wholePanel = finder.a(source, R.id.whole_panel, "field 'mWholePanel'");
        target.controllers = finder.a(source, R.id.controllers, "field 'mControllers'");
        target.infoPanel = finder.a(source, R.id.info_panel, "field 'mInfoPanel'");
        target.loading = finder.a(source, R.id.loading, "field 'mLoading'");
        view = finder.a(source, R.id.seek_bar, "field 'mSeekBar'");
        target.seekBar = finder.castView(view, R.id.seek_bar, "field 'mSeekBar'");
        view = finder.a(source, R.id.title, "field 'mTitleView'");
        target.titleView = finder.castView(view, R.id.title, "field 'mTitleView'");
        view = finder.a(source, R.id.start_text, "field 'mStartText'");
        target.startText = finder.castView(view, R.id.start_text, "field 'mStartText'");
        view = finder.a(source, R.id.end_text, "field 'mEndText'");
        target.endText = finder.castView(view, R.id.end_text, "field 'mEndText'");
        view = finder.a(source, R.id.play_pause, "field 'mPlayPause'");
        target.playPause = finder.castView(view, R.id.play_pause, "field 'mPlayPause'");
        view = finder.a(source, R.id.error_text, "field 'mErrorText'");
        target.errorText = finder.castView(view, R.id.error_text, "field 'mErrorText'");
        view = finder.a(source, R.id.live, "field 'mLiveView'");
        target.liveView = finder.castView(view, R.id.live, "field 'mLiveView'");
        view = finder.a(source, R.id.rotate, "field 'mRotateView'");
        target.rotateView = finder.castView(view, R.id.rotate, "field 'mRotateView'");
        view = finder.a(source, R.id.share, "field 'mShareView'");
        target.shareView = finder.castView(view, R.id.share, "field 'mShareView'");
        view = finder.a(source, R.id.fullscreen, "field 'mFullscreenBtn'");
        target.fullscreenButton = finder.castView(view, R.id.fullscreen, "field 'mFullscreenBtn'");
    }

    /**
     * Clears every binding so the fragment holds no views after its layout is torn down. Code
     * reading these fields afterwards gets null.
     */
    @Override public void reset(T target) {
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
