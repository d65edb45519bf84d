// Stand-in for ExoPlayer r1: measures each transfer and reports a bandwidth sample for it.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

public class DefaultBandwidthMeter implements BandwidthMeter {

    public interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long startTime;
    private long bytes;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount++ == 0) {
            startTime = SystemClock.elapsedRealtime();
            bytes = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        bytes += bytesTransferred;
    }

    /**
     * A sample covers the time from the first open transfer to the last one's end. Bitrate is in
     * bits per second.
     */
    @Override
    public synchronized void onTransferEnd() {
        if (streamCount == 0 || --streamCount > 0) {
            return;
        }
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - startTime);
        final long sampleBytes = bytes;
        if (elapsedMs > 0 && eventHandler != null && eventListener != null) {
            final long bitrate = sampleBytes * 8000 / elapsedMs;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, sampleBytes, bitrate);
                }
            });
        }
    }
}
