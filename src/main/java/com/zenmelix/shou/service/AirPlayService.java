package com.zenmelix.shou.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.zenmelix.shou.R;

import io.vec.ngl.HTTPD;
import io.vec.util.LogUtils;
import io.vec.util.WeakHandler;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

/**
 * Runs AirPlay discovery and an HTTP server on port 6777. Both are driven only through messages on
 * one background HandlerThread, so start, refresh and stop never interleave.
 */
public class AirPlayService extends Service {

    private AirPlay airPlay;
    private HTTPD httpServer;
    private final IBinder binder = new LocalBinder(this);

    private static final int WHAT_START_SERVICE = 0;
    private static final int WHAT_STOP_SERVICE = 1;
    private static final int WHAT_REFRESH_AIR_PLAY = 2;
    private static final int WHAT_START_HTTP_SERVER = 3;
    private static final int WHAT_STOP_HTTP_SERVER = 4;

    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    AirPlay.OnDeviceRefreshListener refreshListener;
    private AirPlay.OnDeviceRefreshListener defaultRefreshListener = new StoringRefreshListener(this);

    /**
     * Runs on the service's HandlerThread. Each case checks its field for null, so a repeated
     * start keeps the existing instance and a repeated stop does nothing.
     */
    synchronized void handleServiceMessage(Message message) {
        LogUtils.debug("AirPlayService", "handleMessage(%d)", message.what);

        switch (message.what) {
            case WHAT_START_SERVICE:
                // Queued, not called inline, so the HTTP server starts in a later message on the
                // same thread, after AirPlay has started.
                serviceHandler.sendEmptyMessage(WHAT_START_HTTP_SERVER);

                if (airPlay == null) {
                    // AirPlay devices of an earlier run count as gone until announced again.
                    AirPlayProvider.resetStatusByType(this, 0);
                    airPlay = new AirPlay(AirPlayService.this, defaultRefreshListener);
                    airPlay.start();
                }
                break;

            // Unlike start, refresh always replaces the AirPlay instance. The HTTP server is left
            // as it is.
            case WHAT_REFRESH_AIR_PLAY:
                if (airPlay != null) {
                    airPlay.stop();
                }

                airPlay = new AirPlay(AirPlayService.this, defaultRefreshListener);
                airPlay.start();
                break;

            case WHAT_STOP_SERVICE:
                // The HTTP stop is queued behind this message, so AirPlay stops first. Only
                // onDestroy sends this message, so the thread then ends once the HTTP stop has run.
                serviceHandler.sendEmptyMessage(WHAT_STOP_HTTP_SERVER);
                looper.quitSafely();

                if (airPlay != null) {
                    airPlay.stop();
                    airPlay = null;
                }
                break;

            case WHAT_START_HTTP_SERVER:
                if (httpServer == null) {
                    // The player page is installed by the broadcast screen; the mirror screen can come first.
                    if (!new File(ScreenWorkerService.httpdPath, "template.html").exists()) {
                        HTTPD.install(this, ScreenWorkerService.httpdPath);
                    }
                    // Port 6777 must match the port that BrowserDevice advertises.
                    httpServer = new HTTPD(ScreenWorkerService.httpdPath, 6777);
                    httpServer.start();
                    // The browser device is this device's own server, listed while it runs.
                    AirPlayProvider.saveDevice(getContentResolver(),
                            BrowserDevice.createBrowserDevice(getLocalAddress(this), getString(R.string.browser_device_name)), 0);
                }
                break;

            case WHAT_STOP_HTTP_SERVER:
                if (httpServer != null) {
                    httpServer.stop();
                    httpServer = null;
                    AirPlayProvider.resetStatusByType(this, 1);
                }
                break;
        }
    }

    /**
     * The Wi-Fi address that browsers on the network reach; loopback when not on Wi-Fi.
     */
    static String getLocalAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /**
     * Sets the listener to receive notifications of changes to the set of
     * devices available on the network
     *
     * @param listener the listener to notify
     */
    public void setOnDeviceRefreshListener(AirPlay.OnDeviceRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.debug("AirPlayService", "onBind(%s)", intent);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug("AirPlayService", "onCreate()");

        // Create and start new thread
        HandlerThread thread = new HandlerThread("AirPlayServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, looper);
        // Start is posted, so onCreate returns without waiting for AirPlay or the HTTP server.
        serviceHandler.sendMessage(serviceHandler.obtainMessage(WHAT_START_SERVICE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug("AirPlayService", "onDestroy()");

        serviceHandler.sendMessage(serviceHandler.obtainMessage(WHAT_STOP_SERVICE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an intent with a true "refresh" extra does anything here. A null intent from a
        // sticky restart relies on the start posted by onCreate.
        if (intent != null && intent.getBooleanExtra("refresh", false)) {
            serviceHandler.sendMessage(serviceHandler.obtainMessage(WHAT_REFRESH_AIR_PLAY));
        }
        return START_STICKY;
    }

    /**
     * Hands a bound client the service itself.
     */
    public static class LocalBinder extends Binder {
        private final AirPlayService service;

        LocalBinder(AirPlayService service) {
            this.service = service;
        }

        public AirPlayService getService() {
            return service;
        }
    }

    /**
     * Dispatches to the service returned by getReference. When that is null, the message is dropped.
     */
    static final class ServiceHandler extends WeakHandler<AirPlayService> {
        public ServiceHandler(AirPlayService service, Looper looper) {
            super(service, looper);
        }

        @Override
        public void handleMessage(Message message) {
            AirPlayService s = getReference();
            if (s != null) {
                s.handleServiceMessage(message);
            }
        }
    }

    /**
     * Keeps the AirPlay rows (type 0) of AirPlayProvider's table equal to the discovered list, then
     * hands the list on to the listener set on the service, if any.
     */
    static class StoringRefreshListener implements AirPlay.OnDeviceRefreshListener {
        final AirPlayService service;

        StoringRefreshListener(AirPlayService service) {
            this.service = service;
        }

        @Override
        public void onDeviceRefresh(List<AirDevice> devices) {
            ContentResolver resolver = service.getContentResolver();
            AirPlayProvider.resetStatusByType(service, 0);
            for (AirDevice device : devices) {
                AirPlayProvider.saveDevice(resolver, device, 0);
            }

            AirPlay.OnDeviceRefreshListener listener = service.refreshListener;
            if (listener != null) {
                listener.onDeviceRefresh(devices);
            }
        }
    }
}
