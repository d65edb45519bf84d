package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface NetworkLoadable$Parser<T> {
    /**
     * Builds the result from the whole stream. Any IOException propagates out of
     * NetworkLoadable.load().
     */
    T parse(String url, InputStream inputStream) throws IOException;
}
