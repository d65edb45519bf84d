/*
 * Logs an ExoPlayer session's timing and errors, and reports a few of them as analytics events.
 * start() stamps the session start, and the elapsed seconds in every log line count from it.
 * onStateChanged() drives its own small state machine to report the time to first ready, each
 * rebuffer's length and, through end(), the number of rebuffers. Player errors go to the Android
 * log, and onError() also sends a coded failure event. The player calls it as its info,
 * internal-error and state listener.
 */
package com.zenmelix.shou.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.zenmelix.shou.ShouApplication;

import io.vec.util.LogUtils;

import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.Locale;

public class EventLogger implements ExoMediaPlayer.InfoListener, ExoMediaPlayer.InternalErrorListener, ExoMediaPlayer.Listener {

    /**
     * Shared by all instances. With no fraction digits it prints whole seconds in US style, so
     * 1700 ms prints as 2 and 3,600,000 ms as 3,600.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    static {
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
    }

    /**
     * Tracked state, kept apart from the player's own state. start() and end() reset it to
     * STATE_IDLE, so the next session's open time is reported again.
     */
    public int playbackState;
    /**
     * When the current rebuffer began, from SystemClock.elapsedRealtime().
     */
    public long bufferStartTime;
    /**
     * Rebuffers since the last end() or onError(), which both reset it.
     */
    public int bufferCount = 0;

    private Context context;
    private long startTime;
    private long[] samples;

    public EventLogger(Context context) {
        this.context = context;
        samples = new long[5];
    }

    private void logInternalError(String type, Exception e) {
        Log.e("EventLogger", "internalError [" + elapsedTimeText() + ", " + type + "]", e);
    }

    /**
     * Turns a player state into the one-letter code used in the state log line; unknown values
     * show "?".
     */
    private String playbackStateLabel(int playbackState) {
        String state;
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                state = "B";
                break;
            case ExoPlayer.STATE_IDLE:
                state = "I";
                break;
            case ExoPlayer.STATE_ENDED:
                state = "E";
                break;
            case ExoPlayer.STATE_PREPARING:
                state = "P";
                break;
            case ExoPlayer.STATE_READY:
                state = "R";
                break;
            default:
                state = "?";
        }
        return state;
    }

    private String elapsedTimeText() {
        // Seconds since start(); before any start() call startTime is 0, so this counts from
        // device boot.
        return formatSeconds(SystemClock.elapsedRealtime() - startTime);
    }

    private String formatSeconds(long timeMs) {
        return numberFormat.format(timeMs / 1000f);
    }

    public void start() {
        playbackState = ExoPlayer.STATE_IDLE;
        startTime = SystemClock.elapsedRealtime();
        LogUtils.log("EventLogger", "start [" + 0 + "]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        LogUtils.log("EventLogger", "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        LogUtils.log("EventLogger", "droppedFrames [" + elapsedTimeText() + ", " + count + "]");
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        // elapsedMs is shown in whole seconds, like the elapsed time.
        LogUtils.log("EventLogger", "bandwidth [" + elapsedTimeText() + ", " + bytes + ", " +
                formatSeconds(elapsedMs) + ", " + bitrateEstimate + "]");
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        logInternalError("cryptoError", e);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        logInternalError("decoderInitializationError", e);
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        logInternalError("audioTrackInitializationError", e);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        logInternalError("audioTrackWriteError", e);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // The three checks walk IDLE to READY, READY to BUFFERING and BUFFERING to READY; other
        // player states, such as PREPARING or ENDED, move nothing. Only the first READY after
        // start() or end() reports the open time, because the tracked state then stays READY or
        // BUFFERING.
        if (this.playbackState == ExoPlayer.STATE_IDLE && playbackState == ExoPlayer.STATE_READY) {
            this.playbackState = ExoPlayer.STATE_READY;
            ShouApplication.logEvent(context, "Timing video", "Video playback open time", elapsedTimeText());
            ShouApplication.logEvent(context, "Detect report", "Video playback detect", "Video playback success");
        }
        if (this.playbackState == ExoPlayer.STATE_READY && playbackState == ExoPlayer.STATE_BUFFERING) {
            this.playbackState = ExoPlayer.STATE_BUFFERING;
            // Each drop from READY to BUFFERING counts one rebuffer and starts its timer.
            bufferStartTime = SystemClock.elapsedRealtime();
            bufferCount++;
        }
        if (this.playbackState == ExoPlayer.STATE_BUFFERING && playbackState == ExoPlayer.STATE_READY) {
            // Example: a stall that starts at 10,000 ms and ends at 12,400 ms reports a buffer
            // time of 2.
            ShouApplication.logEvent(context, "Timing video", "Video playback buffer time", formatSeconds(SystemClock.elapsedRealtime() - bufferStartTime));
            this.playbackState = ExoPlayer.STATE_READY;
        }
        LogUtils.log("EventLogger", "state [" + elapsedTimeText() + ", " + playWhenReady + ", " +
                playbackStateLabel(playbackState) + "]");
    }

    public void end() {
        playbackState = ExoPlayer.STATE_IDLE;
        // Reports the session's rebuffer count before clearing it.
        ShouApplication.logEvent(context, "Timing video", "Video playback buffer count", String.valueOf(bufferCount));
        LogUtils.log("EventLogger", "end [" + elapsedTimeText() + "]");
        bufferCount = 0;
    }

    @Override
    public void onRendererInitError(Exception e) {
        logInternalError("rendererInitError", e);
    }

    @Override
    public void onError(Exception e) {
        Log.e("EventLogger", "playerFailed [" + elapsedTimeText() + "]", e);
        // Failure code sent with the event: 1 for a bad HTTP response code, 0 for other HTTP data
        // source errors or socket timeouts, 2 for anything else.
        int error = 2;
        // A bad response code is itself an HttpDataSourceException, so it is checked first.
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            error = 1;
        } else if (e instanceof HttpDataSource.HttpDataSourceException ||
                e instanceof SocketTimeoutException) {
            error = 0;
        }
        ShouApplication.logTimedEvent(context, "Detect report", "Video playback detect", "Video playback failed", error);
        // Clears the rebuffer count but leaves the tracked state as it was.
        bufferCount = 0;
    }

}
