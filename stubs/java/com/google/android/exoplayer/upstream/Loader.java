// Stand-in for ExoPlayer r1: of the Loader only its Loadable, something that loads on a background
// thread (NetworkLoadable).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public final class Loader {

    public interface Loadable {

        void cancelLoad();

        boolean isLoadCanceled();

        /**
         * Blocks until loaded.
         */
        void load() throws IOException;
    }
}
