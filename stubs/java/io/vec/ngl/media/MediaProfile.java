// Stand-in for the maker's native io.vec.ngl library: the encoder settings of one capture.
// Formats: 1 HLS, 2 mkv, 3 mp4, 4 mov, 5 flv, 6 avi, other values MPEG-TS.
package io.vec.ngl.media;

public class MediaProfile {
    private final int format;
    private final int encodingEngine;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int audioSource;
    private final boolean swapUV;

    public MediaProfile(int format, int encodingEngine, int width, int height, int bitrate,
                        int audioSource, boolean swapUV) {
        this.format = format;
        this.encodingEngine = encodingEngine;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.audioSource = audioSource;
        this.swapUV = swapUV;
    }

    public int getFormat() {
        return format;
    }

    public int getVideoOutputFormat() {
        return format;
    }

    public int getVideoEncodingEngine() {
        return encodingEngine;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public int getVideoBitrate() {
        return bitrate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public boolean isVideoSwapUV() {
        return swapUV;
    }
}
