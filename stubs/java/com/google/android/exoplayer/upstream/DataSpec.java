// Stand-in for ExoPlayer r1: what a DataSource opens.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;
    /** Request flags; the stand-in sources read the whole resource whatever they say. */
    public final int flags;

    public DataSpec(Uri uri, int flags) {
        this.uri = uri;
        this.flags = flags;
    }
}
