/*
 * Wraps an ExoPlayer whose renderers come from a pluggable RendererBuilder, and fans the player's
 * events out to listeners. prepare() stops a built player, cancels any pending build and starts a
 * new one. The builder answers through InternalRendererBuilderCallback, which calls setRenderers()
 * or handleRendererError() only while that build is still current. setRenderers() fills gaps with
 * dummy renderers, hands the surface to the video renderer, enables tracks and prepares the
 * player. A private playerState is merged with the player's own state in getPlaybackState(), and
 * notifyIfStateChanged() passes that merged state on only when it or playWhenReady changes.
 */
package com.zenmelix.shou.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.MultiTrackChunkSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoMediaPlayer implements ExoPlayer.Listener, MediaCodecAudioTrackRenderer.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, TextRenderer, DefaultBandwidthMeter.EventListener {

    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler handler;
    /**
     * Copy-on-write, so a listener may be added while notifications iterate over the list.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    private final RendererBuilder rendererBuilder;
    /**
     * Callback of the build in progress, or null when none is pending; cancelling it makes a late
     * result be dropped.
     */
    private InternalRendererBuilderCallback rendererBuilderCallback;

    private Surface surface;
    private TrackRenderer videoRenderer;
    private InternalErrorListener internalErrorListener;
    private InfoListener infoListener;
    private TextListener textListener;
    Id3MetadataListener id3MetadataListener;
    /**
     * Indexed by renderer type with five slots, as filled in by setRenderers().
     */
    private String[][] trackNames;
    private MultiTrackChunkSource[] chunkSources;

    // 1: idle, 2: building renderers, 3: renderers built
    private int playerState;
    /**
     * Last playWhenReady and state sent to listeners, compared by notifyIfStateChanged().
     */
    private boolean lastPlayWhenReady;
    private int lastState;
    /**
     * Chosen track for each renderer type; -1 keeps that renderer disabled. Only the text slot,
     * index 2, starts at -1, so text stays off while the other slots select track 0.
     */
    private int[] selectedTracks;

    public ExoMediaPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        // Five renderers, with ExoPlayer's minimum buffer of 1000 ms before playback starts and
        // 5000 ms after a rebuffer.
        player = ExoPlayer.Factory.newInstance(5, 1000, 5000);
        player.addListener(this);
        playerControl = new PlayerControl(player);
        // Bound to the constructing thread's Looper, so the player must be created on a thread
        // that has one.
        handler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
        // Both start idle, so the first prepare() reports PREPARING to listeners.
        lastState = ExoPlayer.STATE_IDLE;
        playerState = ExoPlayer.STATE_IDLE;
        selectedTracks = new int[5];
        selectedTracks[2] = -1;
    }

    MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> createMetadataRenderer() {
        return new MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>() {
            @Override
            public void onMetadata(Map<String, Object> metadata) {
                // The listener is read at each callback, so it may be set after the renderer
                // exists.
                if (id3MetadataListener != null) {
                    id3MetadataListener.onId3Metadata(metadata);
                }
            }

        };
    }

    public void seekTo(long absolute) {
        player.seekTo(absolute);
    }

    public void setInfoListener(InfoListener infoListener) {
        this.infoListener = infoListener;
    }

    /**
     * Duplicates are not filtered; a listener added twice hears each event twice.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Clears the pending build first, falls back to idle, then reports the error to the internal
     * listener and to all listeners.
     */
    void handleRendererError(Exception e) {
        // The build is over, so there is nothing left for prepare() or release() to cancel.
        rendererBuilderCallback = null;
        // IDLE comes before the error, as with a playback error, so listeners end in their error
        // state (the player fragment retries from there).
        playerState = ExoPlayer.STATE_IDLE;
        notifyIfStateChanged();
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    void setRenderers(String[][] trackNames, MultiTrackChunkSource[] chunkSources,
                      TrackRenderer[] renderers) {
        rendererBuilderCallback = null;

        // Null arrays become five empty slots, so the loop below can index them.
        if (trackNames == null) {
            trackNames = new String[5][];
        }
        if (chunkSources == null) {
            chunkSources = new MultiTrackChunkSource[5];
        }

        // Example: renderers {video, audio, null, null, null} with no track names and no chunk
        // sources leaves slots 2 to 4 as dummy renderers and gives slots 0 and 1 one null track
        // name each.
        for (int i = 0; i < 5; i++) {
            if (renderers[i] == null) {
                // Convert a null renderer to a dummy renderer.
                renderers[i] = new DummyTrackRenderer();
            } else if (trackNames[i] == null) {
                // We have a renderer so we must have track names, but we don't. Render tracks are
                // unknown, so create an empty array.
                trackNames[i] = new String[chunkSources[i] == null ? 1 : chunkSources[i].getTrackCount()];
            }
        }

        // Slot 0 is the video renderer, the target of every surface message.
        videoRenderer = renderers[0];
        this.trackNames = trackNames;
        this.chunkSources = chunkSources;
        // Marked built before the calls below, which do nothing in any other state; a surface set
        // earlier reaches the video renderer here.
        playerState = 3;
        sendSurfaceMessage(false);
        // Types 0 and 1 come up enabled; type 2 stays off while its selected track is -1.
        setTrackEnabled(0, true);
        setTrackEnabled(1, true);
        setTrackEnabled(2, true);
        player.prepare(renderers);
    }

    public Surface getSurface() {
        return this.surface;
    }

    /**
     * Stored even before renderers exist; setRenderers() then delivers it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        sendSurfaceMessage(false);
    }

    public void clearSurface() {
        surface = null;
        // Once renderers are built, this blocks until the video renderer has handled the null
        // surface; otherwise only the field is cleared.
        sendSurfaceMessage(true);
    }

    /**
     * Stops a built player and cancels any pending build, so only the newest build's result is
     * applied. It then reports PREPARING and starts building with a fresh callback.
     */
    public void prepare() {
        if (playerState == 3) {
            player.stop();
        }
        if (rendererBuilderCallback != null) {
            rendererBuilderCallback.cancel();
        }
        playerState = ExoPlayer.STATE_PREPARING;
        notifyIfStateChanged();
        rendererBuilderCallback = new InternalRendererBuilderCallback(this);
        rendererBuilder.buildRenderers(this, rendererBuilderCallback);
    }

    /**
     * Cancels a pending build so its result cannot reach a released player, then releases the
     * ExoPlayer.
     */
    public void release() {
        if (rendererBuilderCallback != null) {
            rendererBuilderCallback.cancel();
            rendererBuilderCallback = null;
        }
        playerState = ExoPlayer.STATE_IDLE;
        surface = null;
        player.release();
    }

    /**
     * Merges the wrapper's state with the player's. While building it reports PREPARING, and once
     * built it still reports PREPARING while the player itself is idle, as before player.prepare()
     * takes effect; otherwise it returns the player's own state.
     */
    public int getPlaybackState() {
        if (playerState == ExoPlayer.STATE_PREPARING) {
            return ExoPlayer.STATE_PREPARING;
        }
        int playerState = player.getPlaybackState();
        if (this.playerState == 3 &&
                playerState == ExoPlayer.STATE_IDLE) {
            return ExoPlayer.STATE_PREPARING;
        } else {
            return playerState;
        }
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    Handler getHandler() {
        return handler;
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    // Internal methods.

    private void setTrackEnabled(int type, boolean enabled) {
        // Does nothing until renderers are built. A selected track of -1 disables the renderer
        // whatever enabled says, and with no chunk source the flag is applied as given. Otherwise
        // the player is paused and the renderer disabled, the selected track index is sent to the
        // chunk source, then the renderer is re-enabled and playWhenReady restored.
        if (playerState == 3) {
            int selectedTrack = selectedTracks[type];
            if (selectedTrack == -1) {
                player.setRendererEnabled(type, false);
            } else if (chunkSources[type] == null) {
                player.setRendererEnabled(type, enabled);
            } else {
                // Disable the renderer while we reconfigure. Note that we don't seek.
                boolean wasPlayWhenReady = player.getPlayWhenReady();
                player.setPlayWhenReady(false);
                player.setRendererEnabled(type, false);
                player.sendMessage(chunkSources[type], 1, (Integer) selectedTrack);
                player.setRendererEnabled(type, enabled);
                player.setPlayWhenReady(wasPlayWhenReady);
            }
        }
    }

    private void sendSurfaceMessage(boolean blockForSurface) {
        if (playerState == 3) {
            // The blocking form waits until the renderer has taken the surface; the other queues
            // the message and returns.
            if (blockForSurface) {
                player.blockingSendMessage(videoRenderer,
                        MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            } else {
                player.sendMessage(videoRenderer,
                        MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
            }
        }
    }

    /**
     * Sends the merged state only when it or playWhenReady differs from what was last sent; for
     * example, READY followed by READY with the same playWhenReady notifies once.
     */
    private void notifyIfStateChanged() {
        boolean playWhenReady = player.getPlayWhenReady();
        int state = getPlaybackState();
        if (lastPlayWhenReady != playWhenReady || lastState != state) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, state);
            }
            lastPlayWhenReady = playWhenReady;
            lastState = state;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        notifyIfStateChanged();
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Falls back to idle, so the next prepare() does not stop the player first; listeners hear
        // onError but no state change here.
        playerState = ExoPlayer.STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
        // Do nothing.
    }

    @Override
    public void onText(String text) {
        notifyText(text);
    }

    void notifyText(String text) {
        // Text reaches the listener only when one is set and a text track is selected.
        if (textListener != null && selectedTracks[2] != -1) {
            textListener.onText(text);
        }
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        if (infoListener != null) {
            infoListener.onDroppedFrames(count, elapsed);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onCryptoError(e);
        }
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackInitializationError(e);
        }
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onAudioTrackWriteError(e);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDecoderInitializationError(e);
        }
    }

    /**
     * Hears the player's state changes (only real changes), its errors and the video size.
     */
    public interface Listener {

        /**
         * playbackState is the merged value from getPlaybackState(), which can differ from the
         * player's own.
         */
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    }

    /**
     * A listener for internal errors.
     */
    public interface InternalErrorListener {

        void onRendererInitError(Exception e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

    }

    /**
     * A listener for debugging information.
     */
    public interface InfoListener {

        void onDroppedFrames(int count, long elapsed);

        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

    }

    /**
     * Receives the text of the caption track.
     */
    public interface TextListener {

        void onText(String text);

    }

    /**
     * Receives the stream's ID3 metadata.
     */
    public interface Id3MetadataListener {

        void onId3Metadata(Map<String, Object> metadata);

    }

    /**
     * Builds the player's renderers, possibly asynchronously, and reports them to the callback.
     */
    public interface RendererBuilder {

        void buildRenderers(ExoMediaPlayer player, RendererBuilderCallback callback);

    }

    /**
     * Receives the renderers a RendererBuilder built, or the error that stopped it.
     */
    public interface RendererBuilderCallback {

        /**
         * Arrays are indexed by renderer type with five slots; null renderers become dummy
         * renderers, and trackNames or multiTrackSources may be null.
         */
        void onRenderers(String[][] trackNames, MultiTrackChunkSource[] multiTrackSources,
                         TrackRenderer[] renderers);

        void onRenderersError(Exception e);

    }

    /**
     * Hands a build's result to the player unless the build was cancelled, so only the newest build
     * reaches it.
     */
    static class InternalRendererBuilderCallback implements RendererBuilderCallback {

        private final ExoMediaPlayer player;
        /**
         * Set once by cancel() and never cleared; each build gets its own callback.
         */
        private boolean canceled;

        InternalRendererBuilderCallback(ExoMediaPlayer player) {
            this.player = player;
        }

        public void cancel() {
            canceled = true;
        }

        @Override
        public void onRenderers(String[][] trackNames, MultiTrackChunkSource[] multiTrackSources,
                                TrackRenderer[] renderers) {
            if (!canceled) {
                player.setRenderers(trackNames, multiTrackSources, renderers);
            }
        }

        @Override
        public void onRenderersError(Exception e) {
            if (!canceled) {
                player.handleRendererError(e);
            }
        }

    }
}
