// Stand-in for ExoPlayer r1: an HttpDataSource on HttpURLConnection.
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSource implements HttpDataSource {

    private static final int TIMEOUT_MS = 8000;

    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener listener;
    private HttpURLConnection connection;
    private InputStream inputStream;

    /**
     * A non-null predicate must accept the response's content type.
     */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this(userAgent, contentTypePredicate, null);
    }

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            TransferListener listener) {
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String url = dataSpec.uri.toString();
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + url, e);
        }
        if (responseCode < 200 || responseCode > 299) {
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, url);
        }
        String contentType = connection.getContentType();
        if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
            closeConnection();
            // A content type the predicate rejects gives a plain HttpDataSourceException here,
            // unlike ExoPlayer, which throws its subclass InvalidContentTypeException carrying
            // that content type.
            throw new HttpDataSourceException("Invalid content type " + contentType + " for " + url);
        }
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + url, e);
        }
        if (listener != null) {
            listener.onTransferStart();
        }
        return connection.getContentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read;
        try {
            read = inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException("Read failed from " + getUrl(), e);
        }
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        boolean transferring = inputStream != null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException("Close failed for " + getUrl(), e);
        } finally {
            inputStream = null;
            closeConnection();
            if (transferring && listener != null) {
                listener.onTransferEnd();
            }
        }
    }

    @Override
    public String getUrl() {
        return connection == null ? null : connection.getURL().toString();
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
