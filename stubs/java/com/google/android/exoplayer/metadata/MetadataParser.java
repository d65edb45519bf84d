// Stand-in for ExoPlayer r1: parses the samples of a metadata track.
package com.google.android.exoplayer.metadata;

import java.io.IOException;

public interface MetadataParser<T> {

    boolean canParse(String mimeType);

    T parse(byte[] data, int size) throws IOException;
}
