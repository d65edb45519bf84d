package com.zenmelix.shou.player;

/**
 * Hears the player's state changes (only real changes), its errors and the video size.
 */
public interface ExoMediaPlayer$Listener {

    void onStateChanged(boolean playWhenReady, int playbackState);

    void onError(Exception e);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

}
