// Stand-in for the maker's native io.vec.ngl library: NGLScreenWorker, the native screen encoder.
// There is no capture or encoding here: while running it emits MPEG-TS null packets as its
// "encoded" stream, but it does the output part for real. A file path becomes a file that grows
// while the worker runs; a path ending in .m3u8 becomes an HLS playlist with .ts segments beside it;
// an http(s) URL receives the stream as a chunked POST. Listener events come from the worker thread:
// 131 when there is no capture source, 130 when the output cannot be opened, 102 when the stream
// connection breaks and 101 when writing a file fails.
package io.vec.ngl;

import android.content.Context;
import android.media.projection.MediaProjection;

import io.vec.ngl.media.MediaProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NGLScreenWorker {
    private static final int PACKET_SIZE = 188;
    private static final int PACKETS_PER_TICK = 32;
    private static final long TICK_MS = 250;
    private static final int TICKS_PER_SEGMENT = 4;

    private final int sourceEngine;
    private Context context;
    private MediaProjection mediaProjection;
    private NGLWorkerListener listener;
    private MediaProfile mediaProfile;
    private String output;
    private Map<String, String> headers;

    private volatile boolean running;
    private volatile int rotation;
    private volatile boolean blurred;
    private Thread thread;
    private final List<byte[]> metadata = new ArrayList<byte[]>();

    private NGLScreenWorker(int sourceEngine) {
        this.sourceEngine = sourceEngine;
    }

    public static NGLScreenWorker create(int sourceEngine) {
        return new NGLScreenWorker(sourceEngine);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setListener(NGLWorkerListener listener) {
        this.listener = listener;
    }

    public void setMediaProfile(MediaProfile mediaProfile) {
        this.mediaProfile = mediaProfile;
    }

    public void setOutput(String output, Map<String, String> headers) {
        this.output = output;
        this.headers = headers;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "NGLScreenWorker");
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void blur() {
        blurred = true;
    }

    public void clear() {
        blurred = false;
    }

    public void sendMetadata(byte[] data) {
        synchronized (metadata) {
            metadata.add(data);
        }
    }

    private void work() {
        if (mediaProjection == null && !NGLScreen.isReady()) {
            listener.onEncodingFailed(131);
            return;
        }
        Sink sink;
        try {
            sink = openSink();
        } catch (IOException e) {
            listener.onEncodingFailed(130);
            return;
        }
        listener.onScreenProjectionStarted();
        byte[] packets = nullPackets();
        try {
            while (running) {
                sink.write(packets);
                synchronized (metadata) {
                    for (byte[] data : metadata) {
                        sink.write(data);
                    }
                    metadata.clear();
                }
                Thread.sleep(TICK_MS);
            }
            sink.close();
        } catch (IOException e) {
            sink.abort();
            listener.onError(sink instanceof HttpSink ? 102 : 101);
            return;
        } catch (InterruptedException e) {
            sink.abort();
            listener.onError(101);
            return;
        }
        listener.onScreenProjectionStopped();
    }

    private Sink openSink() throws IOException {
        if (output == null) {
            throw new IOException("no output");
        }
        if (output.startsWith("http://") || output.startsWith("https://")) {
            return new HttpSink(output, headers);
        }
        if (output.contains("://")) {
            throw new IOException("unsupported output " + output);
        }
        if (output.endsWith(".m3u8")) {
            return new HlsSink(new File(output));
        }
        return new FileSink(new File(output));
    }

    private static byte[] nullPackets() {
        byte[] data = new byte[PACKET_SIZE * PACKETS_PER_TICK];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) 0xFF;
        }
        for (int p = 0; p < PACKETS_PER_TICK; p++) {
            int o = p * PACKET_SIZE;
            data[o] = 0x47;
            data[o + 1] = 0x1F;
            data[o + 2] = (byte) 0xFF;
            data[o + 3] = 0x10;
        }
        return data;
    }

    private interface Sink {
        void write(byte[] data) throws IOException;

        void close() throws IOException;

        void abort();
    }

    private static final class FileSink implements Sink {
        private final OutputStream out;

        FileSink(File file) throws IOException {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            out = new FileOutputStream(file);
        }

        public void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        public void close() throws IOException {
            out.close();
        }

        public void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class HlsSink implements Sink {
        private final File playlist;
        private final File dir;
        private final List<String> segments = new ArrayList<String>();
        private FileOutputStream segment;
        private int ticks;

        HlsSink(File playlist) throws IOException {
            this.playlist = playlist;
            this.dir = playlist.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            writePlaylist(false);
        }

        public void write(byte[] data) throws IOException {
            if (segment == null) {
                segment = new FileOutputStream(new File(dir, "segment" + segments.size() + ".ts"));
            }
            segment.write(data);
            if (++ticks % TICKS_PER_SEGMENT == 0) {
                finishSegment();
            }
        }

        private void finishSegment() throws IOException {
            if (segment != null) {
                segment.close();
                segment = null;
                segments.add("segment" + segments.size() + ".ts");
                writePlaylist(false);
            }
        }

        private void writePlaylist(boolean ended) throws IOException {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:EVENT\n");
            sb.append("#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (String name : segments) {
                sb.append("#EXTINF:1.0,\n").append(name).append('\n');
            }
            if (ended) {
                sb.append("#EXT-X-ENDLIST\n");
            }
            File tmp = new File(dir, playlist.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(sb.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(playlist)) {
                throw new IOException("cannot write " + playlist);
            }
        }

        public void close() throws IOException {
            finishSegment();
            writePlaylist(true);
        }

        public void abort() {
            try {
                if (segment != null) {
                    segment.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static final class HttpSink implements Sink {
        private final HttpURLConnection connection;
        private final OutputStream out;

        HttpSink(String url, Map<String, String> headers) throws IOException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setChunkedStreamingMode(PACKET_SIZE * PACKETS_PER_TICK);
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "video/mp2t");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            out = connection.getOutputStream();
        }

        public void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        public void close() throws IOException {
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 400) {
                throw new IOException("server answered " + code);
            }
        }

        public void abort() {
            connection.disconnect();
        }
    }
}
