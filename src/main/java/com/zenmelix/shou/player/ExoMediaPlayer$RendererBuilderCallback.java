package com.zenmelix.shou.player;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.MultiTrackChunkSource;

/**
 * Receives the renderers a RendererBuilder built, or the error that stopped it.
 */
public interface ExoMediaPlayer$RendererBuilderCallback {

    void onRenderers(String[][] trackNames, MultiTrackChunkSource[] multiTrackSources,
                     TrackRenderer[] renderers);

    void onRenderersError(Exception e);

}
