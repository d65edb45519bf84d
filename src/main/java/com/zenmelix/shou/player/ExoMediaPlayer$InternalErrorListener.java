package com.zenmelix.shou.player;

import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;

/**
 * A listener for internal errors.
 */
public interface ExoMediaPlayer$InternalErrorListener {

    /**
     * Called when building renderers fails, before the general listeners receive onError for the
     * same exception.
     */
    void onRendererInitError(Exception e);

    void onCryptoError(MediaCodec.CryptoException e);

    void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

    void onAudioTrackInitializationError(AudioTrack.InitializationException e);

    void onAudioTrackWriteError(AudioTrack.WriteException e);

}
