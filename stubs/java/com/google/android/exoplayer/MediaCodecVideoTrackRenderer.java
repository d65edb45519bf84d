// Stand-in for ExoPlayer r1: the video renderer. It draws nothing; it keeps the surface it is sent
// and reports the picture size once its source tells one.
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile Surface surface;

    /**
     * The scaling mode, joining time and dropped-frame limit are ignored here; the library uses
     * them while decoding and when reporting dropped frames.
     */
    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void onPrepared(SampleSource source) {
        final int width = source.getVideoWidth();
        final int height = source.getVideoHeight();
        if (width > 0 && height > 0 && eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This stub always reports a pixel ratio of 1; the library reports the
                    // stream's own ratio.
                    eventListener.onVideoSizeChanged(width, height, 1f);
                }
            });
        }
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
