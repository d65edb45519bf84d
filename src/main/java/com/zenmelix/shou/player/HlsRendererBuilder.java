/*
 * Builds the ExoPlayer renderers for an HLS stream in two steps. buildRenderers stores the player
 * and callback, then starts a single playlist load on the player's handler looper with this object
 * as the listener. When the playlist arrives, onSingleManifest wires one bandwidth meter, chunk
 * source and sample source into video, audio, caption and ID3 metadata renderers and passes them
 * to the stored callback. A failed load is passed to the callback's error method instead.
 * buildRenderers must run before either callback, because both callbacks read the player and
 * callback fields it sets.
 */
package com.zenmelix.shou.player;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.ManifestFetcher.ManifestCallback;

import java.io.IOException;

/**
 * Acts as both the renderer builder the player calls and the listener for its own playlist fetch,
 * so one instance carries state from the request to the response.
 */
public class HlsRendererBuilder implements ManifestCallback<HlsPlaylist>, ExoMediaPlayer.RendererBuilder {
  private final String userAgent;
  private final String manifestUrl;
  /**
   * Set only by buildRenderers and read later on the handler thread when the playlist load
   * finishes.
   */
  private ExoMediaPlayer player;
  private ExoMediaPlayer.RendererBuilderCallback callback;

  public HlsRendererBuilder(String userAgent, String manifestUrl) {
    this.userAgent = userAgent;
    this.manifestUrl = manifestUrl;
  }

  /**
   * Builds a user-agent string that includes the device's Android release from
   * Build.VERSION.RELEASE; the builder itself sends the userAgent passed to its constructor.
   */
  public static String getUserAgent() {
    return "ShouExoPlayer" + " ("+ "Linux;Android " + Build.VERSION.RELEASE + ") " + "ExoPlayerLib/1.3.0";
  }

  @Override
  public void onSingleManifest(HlsPlaylist playlist) {
      // The player's handler carries every renderer and meter event, so those listener calls reach
      // the player on that handler's thread.
      Handler mainHandler = player.getHandler();
      // One meter is shared by the segment data source and the chunk source, so the bandwidth
      // measured while downloading segments feeds the chunk source's adaptive choice.
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, player);
      UriDataSource playlistDataSource = new UriDataSource(userAgent, bandwidthMeter);
      int adaptiveMode = 1;
      // The playlist URL is passed again with the parsed playlist so that relative segment and
      // variant URIs can be resolved against it.
      HlsChunkSource chunkSource = new HlsChunkSource(playlistDataSource, manifestUrl, playlist,
              bandwidthMeter, null, adaptiveMode);
      HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, true, 3);
      // A single sample source feeds every renderer, so all tracks come from the same HLS
      // segments; the player is also given as the listener for video events on the main handler.
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
              5000, mainHandler, player, 50);

      MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
      // Parsed ID3 frames go to the renderer the player creates and are delivered on the main
      // handler's looper.
      MetadataTrackRenderer id3Renderer = new MetadataTrackRenderer<>(sampleSource,
                    new Id3Parser(), player.createMetadataRenderer(), mainHandler.getLooper());
      Eia608TrackRenderer closedCaptionRenderer = new Eia608TrackRenderer(sampleSource, player, mainHandler.getLooper());

      // Slots: 0 video, 1 audio, 2 closed captions, 3 metadata
        TrackRenderer[] trackRenderers = new TrackRenderer[5];
      trackRenderers[0] = videoRenderer;
      trackRenderers[1] = audioRenderer;
      trackRenderers[2] = closedCaptionRenderer;
      trackRenderers[3] = id3Renderer;
        // Renderers are handed over only after the playlist has loaded, so the player cannot
        // prepare before this point.
        callback.onRenderers(null, null, trackRenderers);
  }

  @Override
  public void buildRenderers(ExoMediaPlayer player, ExoMediaPlayer.RendererBuilderCallback callback) {
    this.player = player;
    this.callback = callback;
    // The playlist is fetched with a plain HTTP source rather than the bandwidth-metered one, so
    // this request is not counted in the bandwidth estimate.
    HlsPlaylistParser parser = new HlsPlaylistParser();
    ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<>(manifestUrl,
            new DefaultHttpDataSource(userAgent, null), parser);
    // The result comes back through onSingleManifest or onSingleManifestError on the player
    // handler's looper, the same thread that later builds the renderers.
    playlistFetcher.singleLoad(player.getHandler().getLooper(), this);
  }

  @Override
  public void onSingleManifestError(IOException e) {
    // The IOException is forwarded unchanged, and no renderers are built.
    callback.onRenderersError(e);
  }

}
