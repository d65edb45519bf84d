// Stand-in for ExoPlayer r1: the player interface, its states, listener and factory.
package com.google.android.exoplayer;

/**
 * Plays media through a set of track renderers. The stand-in decodes nothing: it prepares the
 * renderers' sample sources (which fetch and parse the media's playlist), then moves through the
 * states on the thread that created it, timing the position with the clock.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    final class Factory {
        private Factory() {
        }

        /**
         * The buffer sizes only matter to a player that loads media; the stand-in keeps none.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /**
     * Called on the thread that created the player.
     */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /**
     * Something that takes messages sent through the player (sendMessage).
     */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setRendererEnabled(int index, boolean enabled);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    int getPlaybackState();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    int getBufferedPercentage();
}
