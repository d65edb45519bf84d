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
        a = Assertions.a(fileSource);
        b = Assertions.a(httpSource);
    }

    public UriDataSource(String userAgent, TransferListener listener) {
        this(new FileDataSource(listener), new DefaultHttpDataSource(userAgent, null, listener));
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {
        // Only valid between open and close. Otherwise c is null.
        return c.a(buffer, offset, readLength);
    }

    @Override
    public long a(DataSpec dataSpec) throws FileDataSource$FileDataSourceException, HttpDataSource$HttpDataSourceException {
        // Only one open at a time. a() must run before the next open.
        Assertions.b(c == null);
        // A URI with no scheme is not "file", so it goes to the HTTP source.
        c = "file".equals(dataSpec.a.getScheme()) ? a : b;
        return c.a(dataSpec);
    }

    @Override
    public void a() throws FileDataSource$FileDataSourceException, HttpDataSource$HttpDataSourceException {
        if (c != null) {
            c.a();
            // If the close throws, c stays set.
            c = null;
        }
    }
}
