// Stand-in for ExoPlayer r1: renders a metadata track by parsing its samples and handing the
// results to a MetadataRenderer. The stand-in demuxes nothing, so no sample ever arrives.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

public class MetadataTrackRenderer<T> extends TrackRenderer {

    public interface MetadataRenderer<T> {
        void onMetadata(T metadata);
    }

    private final MetadataParser<T> metadataParser;
    private final MetadataRenderer<T> metadataRenderer;

    /**
     * metadataRenderer is called on looper.
     */
    public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
            MetadataRenderer<T> metadataRenderer, Looper looper) {
        super(source);
        this.metadataParser = metadataParser;
        this.metadataRenderer = metadataRenderer;
    }
}
