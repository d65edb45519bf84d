// Stand-in for ExoPlayer r1: the chunk source of an HLS stream. It reads no media chunks; it
// loads the media playlist of a variant when it was given a master playlist.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public class HlsChunkSource {

    private final DataSource dataSource;
    private final HlsPlaylist playlist;
    private final int[] variantIndices;
    private HlsPlaylist.Variant variant;

    /**
     * variantIndices picks the variants to play (null: all); the stand-in plays the first of them.
     * Playlists load through dataSource, whose transfers bandwidthMeter measures already. There is
     * one variant to choose from, so adaptiveMode changes nothing.
     */
    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.variantIndices = variantIndices;
    }

    /**
     * Blocks while a variant's playlist loads.
     */
    HlsPlaylist loadMediaPlaylist() throws IOException {
        if (playlist.variants.isEmpty()) {
            return playlist;
        }
        variant = playlist.variants.get(variantIndices == null ? 0 : variantIndices[0]);
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource,
                new DataSpec(Uri.parse(variant.url), 1));
        try {
            inputStream.open();
            return new HlsPlaylistParser().parse(variant.url, inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Null for a stream given as a media playlist.
     */
    HlsPlaylist.Variant getVariant() {
        return variant;
    }
}
