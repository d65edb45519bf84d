// Stand-in for ExoPlayer r1: one piece of an EIA-608 caption (type 0: a control code, 1: text).
package com.google.android.exoplayer.metadata;

public final class ClosedCaption {

    public final int type;
    public final String text;

    public ClosedCaption(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
