// Stand-in for ExoPlayer r1: loads a manifest (here an HLS playlist) over HTTP on a background
// thread and hands it to a callback on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.upstream.NetworkLoadable;

import java.io.IOException;

public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUrl;
    private final HttpDataSource httpDataSource;
    private final NetworkLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUrl, HttpDataSource httpDataSource,
            NetworkLoadable.Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.httpDataSource = httpDataSource;
        this.parser = parser;
    }

    /**
     * Loads the manifest once. The callback runs on callbackLooper.
     */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        final NetworkLoadable<T> loadable = new NetworkLoadable<>(manifestUrl, httpDataSource, parser);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                IOException error = null;
                try {
                    loadable.load();
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    // ExoPlayer's Loader reports an unexpected exception from a load as an
                    // UnexpectedLoaderException; this stub instead wraps it in a plain IOException
                    // whose message names the manifest URL.
                    error = new IOException("Unable to load " + manifestUrl, e);
                }
                final IOException loadError = error;
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadError != null) {
                            callback.onSingleManifestError(loadError);
                        } else {
                            callback.onSingleManifest(loadable.getResult());
                        }
                    }
                });
            }
        }.start();
    }
}
