// Stand-in for ExoPlayer r1: renders EIA-608 closed captions to a TextRenderer. The stand-in
// demuxes nothing, so no caption ever arrives.
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;

public class Eia608TrackRenderer extends TrackRenderer {

    private final TextRenderer textRenderer;

    /**
     * textRenderer is called on looper.
     */
    public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper looper) {
        super(source);
        this.textRenderer = textRenderer;
    }
}
