// Stand-in for ExoPlayer r1: a TransferListener that measures bandwidth.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
}
