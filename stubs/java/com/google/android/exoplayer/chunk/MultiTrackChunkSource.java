// Stand-in for ExoPlayer r1: a chunk source offering several tracks; message 1 selects one.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.ExoPlayer;

public interface MultiTrackChunkSource extends ExoPlayer.ExoPlayerComponent {

    int getTrackCount();
}
