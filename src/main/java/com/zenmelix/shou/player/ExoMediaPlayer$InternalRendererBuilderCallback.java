package com.zenmelix.shou.player;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.MultiTrackChunkSource;

/**
 * Hands a build's result to the player unless the build was cancelled, so only the newest build
 * reaches it.
 */
class ExoMediaPlayer$InternalRendererBuilderCallback implements ExoMediaPlayer$RendererBuilderCallback {

    private final ExoMediaPlayer player;
    private boolean canceled;

    ExoMediaPlayer$InternalRendererBuilderCallback(ExoMediaPlayer player) {
        this.player = player;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void onRenderers(String[][] trackNames, MultiTrackChunkSource[] multiTrackSources,
                            TrackRenderer[] renderers) {
        if (!canceled) {
            player.setRenderers(trackNames, multiTrackSources, renderers);
        }
    }

    @Override
    public void onRenderersError(Exception e) {
        if (!canceled) {
            player.handleRendererError(e);
        }
    }

}
