// Stand-in for ExoPlayer r1: receives the text of a text track.
package com.google.android.exoplayer.text;

public interface TextRenderer {

    void onText(String text);
}
