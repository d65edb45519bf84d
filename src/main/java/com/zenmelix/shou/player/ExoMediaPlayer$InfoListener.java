package com.zenmelix.shou.player;

/**
 * A listener for debugging information.
 */
public interface ExoMediaPlayer$InfoListener {

    void onDroppedFrames(int count, long elapsed);

    /**
     * elapsedMs is in milliseconds. EventLogger prints it as whole seconds.
     */
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

}
