// Stand-in for ExoPlayer r1: the base of the renderers a player drives.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * A renderer reads one kind of track from its sample source. The stand-in renders nothing: the
 * player prepares the source through it and takes the media's length from it.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    private final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /**
     * Null for a renderer without media.
     */
    final SampleSource getSource() {
        return source;
    }

    /**
     * Runs on the player's loading thread.
     */
    final void prepare() throws IOException {
        if (source != null) {
            source.prepare();
            onPrepared(source);
        }
    }

    /**
     * Called on the loading thread once the source is prepared.
     */
    protected void onPrepared(SampleSource source) {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
