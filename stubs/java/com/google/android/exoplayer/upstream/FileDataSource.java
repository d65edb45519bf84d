// Stand-in for ExoPlayer r1: a DataSource over a local file ("file" URIs).
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    private final TransferListener listener;
    private RandomAccessFile file;

    public FileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // A failed open throws RandomAccessFile's own IOException here, unlike ExoPlayer, which
        // wraps it in FileDataSourceException.
        file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        if (listener != null) {
            listener.onTransferStart();
        }
        return file.length();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = file.read(buffer, offset, readLength);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            try {
                file.close();
            } finally {
                file = null;
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        }
    }
}
