package com.zenmelix.shou.player;

/**
 * Receives the text of the caption track.
 */
public interface ExoMediaPlayer$TextListener {

    void onText(String text);

}
