// Stand-in for ExoPlayer r1: argument and state checks.
package com.google.android.exoplayer.util;

/**
 * These checks always run here, unlike ExoPlayer, which skips them when its ASSERTIONS_ENABLED
 * flag is off.
 */
public final class Assertions {

    private Assertions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
