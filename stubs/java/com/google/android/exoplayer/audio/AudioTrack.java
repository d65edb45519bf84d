// Stand-in for ExoPlayer r1: the audio output's errors (the stand-in plays no sound).
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
