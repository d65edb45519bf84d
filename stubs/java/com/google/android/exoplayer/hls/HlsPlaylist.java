// Stand-in for ExoPlayer r1: a parsed HLS playlist, either a master playlist (its variants) or a
// media playlist (the length of its segments).
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsPlaylist {

    public static final class Variant {
        public final String url;
        public final int width;
        public final int height;

        Variant(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /** Empty for a media playlist. */
    public final List<Variant> variants;
    /** The sum of the segments' #EXTINF durations. */
    public final long durationMs;
    /** True without #EXT-X-ENDLIST: a live stream whose playlist grows. */
    public final boolean live;

    HlsPlaylist(List<Variant> variants, long durationMs, boolean live) {
        this.variants = variants;
        this.durationMs = durationMs;
        this.live = live;
    }
}
