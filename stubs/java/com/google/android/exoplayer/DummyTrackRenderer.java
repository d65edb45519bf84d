// Stand-in for ExoPlayer r1: a renderer for an empty slot.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }
}
