package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.util.Assertions;

import java.io.IOException;

/**
 * Sends "file" URIs to the file source and every other scheme to the HTTP source.
 */
public final class UriDataSource implements DataSource {
    private DataSource dataSource;
    private final DataSource fileDataSource;
    private final DataSource httpDataSource;

    public UriDataSource(DataSource fileSource, DataSource httpSource) {
        fileDataSource = Assertions.checkNotNull(fileSource);
        httpDataSource = Assertions.checkNotNull(httpSource);
    }

    public UriDataSource(String userAgent, TransferListener listener) {
        this(new FileDataSource(listener), new DefaultHttpDataSource(userAgent, null, listener));
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Only valid between open and close. Otherwise dataSource is null.
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Only one open at a time. close() must run before the next open.
        Assertions.checkState(dataSource == null);
        // A URI with no scheme is not "file", so it goes to the HTTP source.
        dataSource = "file".equals(dataSpec.uri.getScheme()) ? fileDataSource : httpDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                // Cleared even when the close throws, so the source can be opened again.
                dataSource = null;
            }
        }
    }
}
