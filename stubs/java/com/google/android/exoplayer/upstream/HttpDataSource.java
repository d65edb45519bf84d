// Stand-in for ExoPlayer r1: a DataSource over HTTP, and its errors.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    /**
     * The URL that was opened, after any redirects, or null when nothing is open.
     */
    String getUrl();

    /**
     * The server could not be reached or the connection broke.
     */
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message, IOException cause) {
            super(message, cause);
        }

        public HttpDataSourceException(String message) {
            super(message);
        }
    }

    /**
     * The server answered with a status other than 2xx.
     */
    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String url) {
            super("Response code " + responseCode + " for " + url);
            this.responseCode = responseCode;
        }
    }
}
