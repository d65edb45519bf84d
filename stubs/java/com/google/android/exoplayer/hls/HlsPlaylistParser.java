// Stand-in for ExoPlayer r1: parses an HLS playlist (RFC 8216, the tags a player needs to know the
// media: variants with their resolution, segment durations, the end tag).
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.NetworkLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The library parses every segment, bandwidth, codec and key into its playlists; this stub keeps
 * only each variant's URL and resolution, the total duration and whether the end tag was seen.
 */
public final class HlsPlaylistParser implements NetworkLoadable.Parser<HlsPlaylist> {

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public HlsPlaylistParser() {
    }

    /**
     * url is where the playlist was read from; relative URIs in it are resolved against it.
     */
    @Override
    public HlsPlaylist parse(String url, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + url);
        }
        List<HlsPlaylist.Variant> variants = new ArrayList<>();
        double durationSecs = 0;
        boolean ended = false;
        String streamInf = null;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    durationSecs += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInf = line;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    ended = true;
                } else if (!line.isEmpty() && !line.startsWith("#") && streamInf != null) {
                    Matcher resolution = RESOLUTION.matcher(streamInf);
                    boolean sized = resolution.find();
                    variants.add(new HlsPlaylist.Variant(URI.create(url).resolve(line).toString(),
                            sized ? Integer.parseInt(resolution.group(1)) : 0,
                            sized ? Integer.parseInt(resolution.group(2)) : 0));
                    streamInf = null;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed HLS playlist: " + url, e);
        }
        return new HlsPlaylist(variants, Math.round(durationSecs * 1000), !ended);
    }
}
