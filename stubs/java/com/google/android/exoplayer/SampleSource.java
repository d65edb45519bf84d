// Stand-in for ExoPlayer r1: the source of media samples that renderers read from.
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * The stand-in reads no samples. A source only loads what describes its media (prepare, which may
 * block on the network) and then tells its length and picture size.
 */
public interface SampleSource {

    /**
     * Blocks until the media is described; later calls return at once.
     */
    void prepare() throws IOException;

    /**
     * The length of the media (or of the window a live stream offers) in ms.
     */
    long getDurationMs();

    /**
     * True for a stream that has no end yet.
     */
    boolean isLive();

    /**
     * The picture size, or 0 when the media does not tell it.
     */
    int getVideoWidth();

    int getVideoHeight();
}
