package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Loads one URL through the HttpDataSource and hands the stream to the parser. The result is only
 * available after load() returns normally.
 */
public final class NetworkLoadable<T> implements Loader.Loadable {

    /**
     * Both fields are volatile so values written by load() or cancelLoad() are seen by other threads.
     */
    private volatile T d;
    private volatile boolean e;
    private final HttpDataSource b;
    private final NetworkLoadable$Parser<T> c;
    private final DataSpec a;

    public NetworkLoadable(String url, HttpDataSource dataSource, NetworkLoadable$Parser<T> parser) {
        this.b = dataSource;
        this.c = parser;
        a = new DataSpec(Uri.parse(url), 1);
    }

    /**
     * Null until load() completes, and stays null if parsing throws.
     */
    public final T getResult() {
        return d;
    }

    @Override
    public final void cancelLoad() {
        // Only sets the flag. load() does not read it.
        e = true;
    }

    @Override
    public final boolean isLoadCanceled() {
        return e;
    }

    @Override
    public final void load() throws IOException {
        DataSourceInputStream inputStream = new DataSourceInputStream(b, a);
        try {
            inputStream.open();
            d = c.parse(b.getUrl(), inputStream);
        } finally {
            // Closed even when the parser throws.
            inputStream.close();
        }
    }
}
