package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;

/**
 * Sends "file" URIs to the file source and every other scheme to the HTTP source.
 */
public final class UriDataSource implements DataSource {
    private DataSource c;
    private final DataSource a;
    private final DataSource b;

    public UriDataSource(DataSource fileSource, DataSource httpSource) {
        a = Assertions.checkNotNull(fileSource);
        b = Assertions.checkNotNull(httpSource);
    }

    public UriDataSource(String userAgent, TransferListener listener) {
        this(new FileDataSource(listener), new DefaultHttpDataSource(userAgent, null, listener));
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Only valid between open and close. Otherwise c is null.
        return c.read(buffer, offset, readLength);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Only one open at a time. close() must run before the next open.
        Assertions.checkState(c == null);
        // A URI with no scheme is not "file", so it goes to the HTTP source.
        c = "file".equals(dataSpec.uri.getScheme()) ? a : b;
        return c.open(dataSpec);
    }

    @Override
    public void close() throws IOException {
        if (c != null) {
            try {
                c.close();
            } finally {
                // Cleared even when the close throws, so the source can be opened again.
                c = null;
            }
        }
    }
}
