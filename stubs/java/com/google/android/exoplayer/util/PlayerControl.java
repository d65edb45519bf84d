// Stand-in for ExoPlayer r1: a media controller adapter over an ExoPlayer. Nothing in the app
// drives a controller through it, so it only holds the player.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }
}
