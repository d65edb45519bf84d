// Stand-in for ExoPlayer r1: the sample source of an HLS stream, shared by its renderers. It reads
// no samples; it describes the stream from its playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public class HlsSampleSource implements SampleSource {

    private final HlsChunkSource chunkSource;
    private HlsPlaylist mediaPlaylist;

    public HlsSampleSource(HlsChunkSource chunkSource, boolean frameAccurate,
            int downstreamRendererCount) {
        this.chunkSource = chunkSource;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (mediaPlaylist == null) {
            mediaPlaylist = chunkSource.loadMediaPlaylist();
        }
    }

    @Override
    public synchronized long getDurationMs() {
        return mediaPlaylist.durationMs;
    }

    @Override
    public synchronized boolean isLive() {
        return mediaPlaylist.live;
    }

    @Override
    public int getVideoWidth() {
        return chunkSource.getVariant() == null ? 0 : chunkSource.getVariant().width;
    }

    @Override
    public int getVideoHeight() {
        return chunkSource.getVariant() == null ? 0 : chunkSource.getVariant().height;
    }
}
