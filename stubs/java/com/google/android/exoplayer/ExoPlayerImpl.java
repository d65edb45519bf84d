// Stand-in for ExoPlayer r1: the player behind ExoPlayer.Factory. It decodes nothing.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State lives on the thread that created the player (its event handler), and listeners hear every
 * change there, in order. prepare() loads the renderers' sources on a loading thread: PREPARING,
 * then BUFFERING once the sources are described, then READY. While READY and playing the position
 * runs with the clock; a stream with an end reaches ENDED at its duration. A seek goes through
 * BUFFERING back to READY.
 */
final class ExoPlayerImpl implements ExoPlayer {

    private final Handler eventHandler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final boolean[] rendererEnabled;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    /** Bumped by every prepare, stop and release, so that late loading results are dropped. */
    private int generation;
    private long durationMs;
    private boolean live;
    /** The position at positionTime, which runs on while READY and playing. */
    private long positionMs;
    private long positionTime;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            rebasePosition();
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    ExoPlayerImpl(int rendererCount) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        rendererEnabled = new boolean[rendererCount];
        Arrays.fill(rendererEnabled, true);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(final TrackRenderer... renderers) {
        final int prepareGeneration = ++generation;
        eventHandler.removeCallbacks(endRunnable);
        setState(STATE_PREPARING);
        final boolean[] enabled = rendererEnabled.clone();
        new Thread("ExoPlayerImpl:Loader") {
            @Override
            public void run() {
                SampleSource source = null;
                try {
                    for (int i = 0; i < renderers.length; i++) {
                        if (i < enabled.length && !enabled[i]) {
                            continue;
                        }
                        renderers[i].prepare();
                        if (source == null) {
                            source = renderers[i].getSource();
                        }
                    }
                    final SampleSource preparedSource = source;
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (prepareGeneration == generation) {
                                onPrepared(preparedSource);
                            }
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (prepareGeneration == generation) {
                                onError(new ExoPlaybackException(e));
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private void onPrepared(SampleSource source) {
        durationMs = source == null ? 0 : source.getDurationMs();
        live = source != null && source.isLive();
        if (!live && positionMs > durationMs) {
            positionMs = durationMs;
        }
        bufferThenReady();
    }

    /**
     * BUFFERING now, READY (or ENDED at the end) on the next turn of the event thread.
     */
    private void bufferThenReady() {
        final int bufferGeneration = generation;
        setState(STATE_BUFFERING);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bufferGeneration == generation && playbackState == STATE_BUFFERING) {
                    setState(!live && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
                }
            }
        });
    }

    private void onError(ExoPlaybackException e) {
        generation++;
        setState(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(e);
        }
    }

    @Override
    public void setRendererEnabled(int index, boolean enabled) {
        rendererEnabled[index] = enabled;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            rebasePosition();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyListeners();
            for (Listener listener : listeners) {
                listener.onPlayWhenReadyCommitted();
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Before the player is prepared the position is only kept, and playback starts there.
     */
    @Override
    public void seekTo(long positionMs) {
        this.positionMs = live ? Math.max(0, positionMs)
                : Math.max(0, Math.min(positionMs, durationMs > 0 ? durationMs : positionMs));
        positionTime = SystemClock.elapsedRealtime();
        if (playbackState == STATE_BUFFERING || playbackState == STATE_READY
                || playbackState == STATE_ENDED) {
            eventHandler.removeCallbacks(endRunnable);
            bufferThenReady();
        }
    }

    @Override
    public void stop() {
        generation++;
        rebasePosition();
        eventHandler.removeCallbacks(endRunnable);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        generation++;
        rebasePosition();
        eventHandler.removeCallbacks(endRunnable);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    /**
     * The stand-in has no playback thread, so messages reach their target at once; a target's
     * error is reported like a playback error.
     */
    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public long getCurrentPosition() {
        if (playbackState != STATE_READY || !playWhenReady) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - positionTime;
        return live ? position : Math.min(position, durationMs);
    }

    /**
     * Unknown (0) until prepared. The stand-in loads no media, so nothing is buffered ahead of the
     * position.
     */
    @Override
    public long getBufferedPosition() {
        if (playbackState == STATE_IDLE || playbackState == STATE_PREPARING) {
            return 0;
        }
        return getCurrentPosition();
    }

    /**
     * Unknown (-1) until prepared, and for a live stream, which has no end yet.
     */
    @Override
    public long getDuration() {
        if (playbackState == STATE_IDLE || playbackState == STATE_PREPARING || live) {
            return -1;
        }
        return durationMs;
    }

    @Override
    public int getBufferedPercentage() {
        if (live || durationMs <= 0) {
            return 100;
        }
        return (int) Math.min(100, getBufferedPosition() * 100 / durationMs);
    }

    private void rebasePosition() {
        positionMs = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    private void scheduleEnd() {
        eventHandler.removeCallbacks(endRunnable);
        if (playbackState == STATE_READY && playWhenReady && !live) {
            eventHandler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
        }
    }

    private void setState(int state) {
        rebasePosition();
        playbackState = state;
        scheduleEnd();
        notifyListeners();
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
