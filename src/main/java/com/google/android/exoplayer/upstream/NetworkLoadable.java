package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Loads one URL through the HttpDataSource and hands the stream to the parser. The result is only
 * available after d() returns normally.
 */
public final class NetworkLoadable<T> implements Loader$Loadable {

    /**
     * Both fields are volatile so values written by d() or b() are seen by other threads.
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
     * Null until d() completes, and stays null if parsing throws.
     */
    public final T a() {
        return d;
    }

    @Override
    public final void b() {
        // Only sets the flag. d() does not read it.
        e = true;
    }

    @Override
    public final boolean c() {
        return e;
    }

    @Override
    public final void d() throws IOException {
        DataSourceInputStream inputStream = new DataSourceInputStream(b, a);
        try {
            inputStream.a();
            d = c.b(b.b(), inputStream);
        } finally {
            // Closed even when the parser throws.
            inputStream.close();
        }
    }
}
