package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads one URL through the HttpDataSource and hands the stream to the parser. The result is only
 * available after load() returns normally.
 */
public final class NetworkLoadable<T> implements Loader.Loadable {

    /**
     * Both fields are volatile so values written by load() or cancelLoad() are seen by other threads.
     */
    private volatile T result;
    private volatile boolean loadCanceled;
    private final HttpDataSource dataSource;
    private final Parser<T> parser;
    private final DataSpec dataSpec;

    public NetworkLoadable(String url, HttpDataSource dataSource, Parser<T> parser) {
        this.dataSource = dataSource;
        this.parser = parser;
        dataSpec = new DataSpec(Uri.parse(url), 1);
    }

    /**
     * Null until load() completes, and stays null if parsing throws.
     */
    public final T getResult() {
        return result;
    }

    @Override
    public final void cancelLoad() {
        // Only sets the flag. load() does not read it.
        loadCanceled = true;
    }

    @Override
    public final boolean isLoadCanceled() {
        return loadCanceled;
    }

    @Override
    public final void load() throws IOException {
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            result = parser.parse(dataSource.getUrl(), inputStream);
        } finally {
            // Closed even when the parser throws.
            inputStream.close();
        }
    }

    public interface Parser<T> {
        /**
         * Builds the result from the whole stream. Any IOException propagates out of
         * NetworkLoadable.load().
         */
        T parse(String url, InputStream inputStream) throws IOException;
    }
}
