// Stand-in for ExoPlayer r1: something that loads on a background thread (NetworkLoadable).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface Loader$Loadable {

    void cancelLoad();

    boolean isLoadCanceled();

    /**
     * Blocks until loaded.
     */
    void load() throws IOException;
}
