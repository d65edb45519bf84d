// Stand-in for ExoPlayer r1: the base of the decoding renderers (the stand-in decodes nothing).
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
