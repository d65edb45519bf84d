/*
 * Runs a screen worker that records the screen to a file, streams it to a device, livecasts it to
 * a URL, or serves it for capture from a local httpd directory, while keeping a foreground
 * notification with controls. Start requests from the static starters reach onStartCommand,
 * notification buttons and in-app broadcasts reach actionReceiver, and worker callbacks reach
 * workerListener. All three post messages to serviceHandler, so every state change runs in
 * handleServiceMessage on one looper. The state field, guarded by lock, goes to 1 when a start or
 * stop is requested and to 2 or 0 when the worker reports back. The recording type and capture
 * address are mirrored into a Session so other components can read them through the static
 * getters, and broadcastStatus drives the floating windows through bubbleHandler.
 */
package com.zenmelix.shou.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenmelix.shou.BroadcastActivity;
import com.zenmelix.shou.R;
import com.zenmelix.shou.ScreenActivity;
import com.zenmelix.shou.Settings;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.VirtualCastAPI;
import com.zenmelix.shou.api.model.VirtualCast;

import io.vec.ngl.NGLScreen;
import io.vec.ngl.NGLScreenWorker;
import io.vec.ngl.NGLWorkerListener;
import io.vec.ngl.media.MediaProfile;
import io.vec.util.ContextUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.IOUtils;
import io.vec.util.LogUtils;
import io.vec.util.TimeUtils;
import io.vec.util.ToastUtils;
import io.vec.util.UIUtils;
import io.vec.util.WeakHandler;
import io.vec.util.kv.Session;
import io.vec.util.widget.FloatingWindow;
import io.vec.util.widget.MsgWindow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

public class ScreenWorkerService extends Service {

    /**
     * Directory under the default recording directory that holds template.html, the generated
     * __.html and the hls folder; capture mode (type 3) writes its output here.
     */
    public static final String httpdPath = Settings.defaultRecordingDir + "/.httpd";

    /**
     * Forwards messages to handleServiceMessage on the looper chosen in onCreate; when
     * getReference returns null the message is dropped.
     */
    private static final class ServiceHandler extends WeakHandler<ScreenWorkerService> {
        public ServiceHandler(ScreenWorkerService ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenWorkerService ref = getReference();
            if (ref != null) {
                ref.handleServiceMessage(msg);
            }
        }
    }

    /**
     * Forwards messages to handleBubbleMessage on the looper of the thread that ran onCreate,
     * where the floating and message windows are shown or hidden.
     */
    private static final class BubbleHandler extends WeakHandler<ScreenWorkerService> {
        public BubbleHandler(ScreenWorkerService ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenWorkerService ref = getReference();
            if (ref != null) {
                ref.handleBubbleMessage(msg);
            }
        }
    }

    /**
     * Either the looper of the HandlerThread started in onCreate (before Lollipop) or the looper
     * of the thread that ran onCreate; onDestroy quits only the former.
     */
    private volatile Looper looper;
    /**
     * Volatile and package-visible because the receiver, the worker listener and the death
     * recipient all post to it from their own threads.
     */
    volatile Handler serviceHandler;
    private volatile Handler bubbleHandler;
    /**
     * Set by the quit action so that the stop path, or cleanup message 100, shuts down NGLScreen
     * instead of resetting the notification; cleanup clears it again.
     */
    volatile boolean quitting;
    /**
     * Guards state and the session writes that go with each state change.
     */
    private Object lock = new Object();

    /**
     * 0 idle, 1 start or stop pending, 2 running; messages that check for 0 or 2 do nothing while
     * a change is pending, so repeated taps are absorbed.
     */
    private int state = 0;

    private int recordingType = 0; // 0 - record, 1 - stream, 2 - livecast, 3 - capture

    /**
     * A new worker is created on each start request and replaces the previous one.
     */
    private NGLScreenWorker screenWorker;

    // worker's working params
    private volatile AirDevice device;
    /**
     * For record and capture this is the local output path (renamed after a recording stops); for
     * stream and live it is the destination from the start intent. The restart and size-update
     * messages read it again later.
     */
    private volatile String url;
    private volatile String liveName;
    private volatile int quality;
    private volatile MediaProfile mediaProfile;

    /**
     * Static, so it is shared across service instances; initProjection sets it, and onStartCommand
     * accepts start requests when it is non-null.
     */
    private static MediaProjection mediaProjection;

    private RemoteViews remoteViews;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    private MsgWindow msgWindow;
    private FloatingWindow floatingWindow;
    private Session session = null;
    private CastAPI castApi = null;
    private VirtualCastAPI virtualCastApi = null;

    /**
     * Delay of the next file-size refresh. It starts at 1000 ms and grows by 1000 ms after each
     * tick until it reaches 60000, so refreshes fire at 1 s, 2 s, 4 s, 7 s and so on after the
     * start.
     */
    private int updateInterval = 1000;
    /**
     * System.nanoTime at worker start; it gives the duration in milliseconds on stop and the
     * metadata timestamp in seconds.
     */
    private long startTime = 0;

    /**
     * Last detected foreground app; it is passed back into getForegroundAppInfo as the previous
     * value when polling.
     */
    private ContextUtils.AppInfo appInfo = null;
    /**
     * How many times each app name was detected in the current session; renameByTopApp picks the
     * highest count.
     */
    private Map<String, Integer> appCounts = new HashMap<String, Integer>();
    /**
     * Package names detected in the current session, sent with the cast report when the worker
     * stops.
     */
    private Set<String> appIds = new HashSet<String>();

    /**
     * Maps the profile's format code to a file extension: codes 2 to 6 select a container, and any
     * other code, including 1, gives ".ts".
     */
    private String getFileExtension(MediaProfile profile) {
        String ext;

        switch (profile.getFormat()) {
            case 2:
                ext = ".mkv";
                break;
            case 3:
                ext = ".mp4";
                break;
            case 4:
                ext = ".mov";
                break;
            case 5:
                ext = ".flv";
                break;
            case 6:
                ext = ".avi";
                break;
            default:
                ext = ".ts";
                break;
        }

        return ext;
    }

    /**
     * Builds the output target. The base directory is created if missing; for format 1 the target
     * is a fixed index.m3u8 under httpdPath/hls, otherwise a timestamped file in base_path, e.g.
     * format 3 gives base_path + "/" + timestamp + ".mp4".
     */
    private String prepareOutputPath(MediaProfile profile, String base_path) {
        String output_url;

        File dir = new File(base_path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The HLS branch needs device set, because the template is filled with its host and port;
        // onStartCommand supplies it for capture starts.
        if (profile != null && profile.getFormat() == 1) {
            File httpdDir = new File(httpdPath + "/hls");
            if (!httpdDir.exists()) {
                httpdDir.mkdirs();
            } else {
                // remove old segments
                IOUtils.clearDirectory(httpdDir, false);
            }

            FileReader in = null;
            FileWriter out = null;
            BufferedReader reader = null;
            BufferedWriter writer = null;

            // A failure while copying the template is only logged, and the playlist path is still
            // returned.
            try {
                // write the template with the device's host and port into __.html
                in = new FileReader(httpdPath + "/template.html");
                reader = new BufferedReader(in);
                out = new FileWriter(httpdPath + "/__.html");
                writer = new BufferedWriter(out);

                String line;

                while ((line = reader.readLine()) != null) {
                    // The braces are escaped because replaceAll takes a regex; with host h and
                    // port 8080, "{{SERVER}}" becomes "h:8080" on every line.
                    line = line.replaceAll("\\{\\{SERVER\\}\\}", device.getHost() + ":" + device.getPort());
                    writer.write(line);
                    writer.newLine();
                }
            } catch (Exception e) {
                LogUtils.exception("ScreenWorkerService", e);
            } finally {
                IOUtils.closeQuietly(writer);
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(in);
            }

            output_url = httpdPath + "/hls/index.m3u8";
        } else {
            output_url = base_path + "/" + TimeUtils.currentFileTimestamp() + getFileExtension(profile);
        }

        return output_url;
    }

    /**
     * Picks the app with the highest detection count and prefixes its sanitized name to the file
     * name. For example, counts {A:3, B:5} and path /dir/x.mp4 give /dir/B-x.mp4.
     */
    private String renameByTopApp(String path) {
        String topApp = null;
        int count = 0;
        for (String app : appCounts.keySet()) {
            LogUtils.verbose("ScreenWorkerService", "Frequency--%s: %d", app, appCounts.get(app));
            // The comparison is strictly greater, so on a tie the first app in HashMap iteration
            // order wins, and that order is unspecified.
            if (appCounts.get(app) > count) {
                count = appCounts.get(app);
                topApp = app;
            }
        }
        LogUtils.info("ScreenWorkerService", "Decision--%s", topApp);
        // With no detections, or if renameTo fails, the original path is returned, so the caller's
        // url still names an existing file.
        if (!TextUtils.isEmpty(topApp)) {
            topApp = IOUtils.sanitizeFileName(topApp);
            LogUtils.info("ScreenWorkerService", "Decision--%s", topApp);
            int begin = path.lastIndexOf("/") + 1;
            String shortPath = path.substring(begin);
            String newName = path.substring(0, begin) + topApp + "-" + shortPath;
            LogUtils.debug("ScreenWorkerService", "renameFileBasedOnApplication: %s, %s, %s", path, shortPath, newName);
            File src = new File(path);

            if (src.renameTo(new File(newName))) {
                return newName;
            }
        }
        return path;
    }

    /**
     * Turns worker callbacks into serviceHandler messages 71 to 75, with any error code in arg1,
     * so they are handled in order with user commands on the service looper.
     */
    private NGLWorkerListener workerListener = new NGLWorkerListener() {
        @Override
        public void onScreenProjectionStarted() {
            serviceHandler.sendEmptyMessage(71);
        }

        @Override
        public void onScreenProjectionStopped() {
            serviceHandler.sendEmptyMessage(72);
        }

        @Override
        public void onEncodingFailed(int errCode) {
            Message msg = serviceHandler.obtainMessage(73);
            msg.arg1 = errCode;

            serviceHandler.sendMessage(msg);
        }

        @Override
        public void onEncodingStopFailed(int errCode) {
            Message msg = serviceHandler.obtainMessage(74);
            msg.arg1 = errCode;

            serviceHandler.sendMessage(msg);
        }

        @Override
        public void onError(int errCode) {
            Message msg = serviceHandler.obtainMessage(75);
            msg.arg1 = errCode;

            serviceHandler.sendMessage(msg);
        }
    };

    /**
     * Builds the notification layout with a stopped chronometer and "0B". Its three buttons send
     * package-restricted broadcasts that actionReceiver handles. All three use request code 0, but
     * their different actions keep the PendingIntents distinct.
     */
    private void initRemoteViews() {
        remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_worker);

        remoteViews.setChronometer(R.id.text_time_elapsed, SystemClock.elapsedRealtime(), "%s", false);
        remoteViews.setTextViewText(R.id.text_extra_info, "0B");
        Intent i = new Intent("com.zenmelix.shou.action.record");
        i.setPackage(getPackageName());
        remoteViews.setOnClickPendingIntent(R.id.image_record, PendingIntent.getBroadcast(this, 0, i, 0));

        i = new Intent("com.zenmelix.shou.action.quit");
        i.setPackage(getPackageName());
        remoteViews.setOnClickPendingIntent(R.id.button_quit, PendingIntent.getBroadcast(this, 0, i, 0));

        i = new Intent("com.zenmelix.shou.action.broadcast");
        i.setPackage(getPackageName());
        remoteViews.setOnClickPendingIntent(R.id.button_broadcast, PendingIntent.getBroadcast(this, 0, i, 0));
    }

    /**
     * Announces the status with the current type and device, then drives the floating windows:
     * only a started livecast (type 2) shows them, and any stop or failure hides them. For
     * livecasts it also logs a success or failure event.
     */
    private void broadcastStatus(int status, int errCode) {
        Intent i = new Intent();
        i.setAction("com.zenmelix.shou.worker.STATUS_CHANGED");
        i.putExtra("type", recordingType);
        i.putExtra("status", status);
        i.putExtra("device", this.device);
        sendBroadcast(i);

        // status: 0 - stopped, 2 - started, 3 - stop failed, 4 - start failed, 5 - error
        switch (status) {
            case 0:
                bubbleHandler.sendEmptyMessage(202);
                if (recordingType == 2) {
                    ShouApplication.logEvent(this, "Detect report", "Broadcast detect", "Broadcast success");
                }
                break;
            case 2:
                if (recordingType == 2) {
                    bubbleHandler.sendEmptyMessage(201);
                }
                break;
            case 3:
            case 4:
            case 5:
                bubbleHandler.sendEmptyMessage(202);
                if (recordingType == 2) {
                    ShouApplication.logTimedEvent(this, "Detect report", "Broadcast detect", "Broadcast failed", errCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends no type extra, so onStartCommand reads -1 and starts nothing; only onCreate's setup
     * (receiver, notification) takes effect.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        context.startService(intent);
    }

    /**
     * Type 0: record to a timestamped file in the recording directory.
     */
    public static void startDefault(Context context) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", 0);
        context.startService(intent);
    }

    /**
     * Type 3: the device's host and port are used for the HLS page template and the address shown
     * in the notification.
     */
    public static void startDeviceCapture(Context context, AirDevice device) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", 3);
        intent.putExtra("device", device);
        context.startService(intent);
    }

    /**
     * Type 1: stream to url; device is kept so a restart can reissue the same request.
     */
    public static void startDeviceStream(Context context, AirDevice device, String url) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", 1);
        intent.putExtra("device", device);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    /**
     * Type 2: livecast to url. No device extra is added, so onStartCommand sets device to null for
     * this start.
     */
    public static void startLiveStream(Context context, String liveName, String url) {
        Intent intent = new Intent(context, ScreenWorkerService.class);
        intent.putExtra("type", 2);
        intent.putExtra("live_name", liveName);
        intent.putExtra("url", url);
        context.startService(intent);
    }

    /**
     * Central dispatcher on the service looper: commands 0 to 6, worker events 71 to 75, and
     * housekeeping 100 to 102.
     */
    private void handleServiceMessage(Message message) {
        switch (message.what) {
            case 0:
                // Toggling reposts a start or stop instead of acting directly; while a change is
                // pending (state 1) it does nothing.
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_TOGGLE_RECORDING");
                synchronized (lock) {
                    if (state == 0) {
                        serviceHandler.sendEmptyMessage(1);
                    } else if (state == 2) {
                        serviceHandler.sendEmptyMessage(2);
                    }
                }
                break;
            case 1:
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_START_RECORDING");
                // Drops any pending auto-restart so that a manual start is not followed by a
                // second start ten seconds later.
                serviceHandler.removeMessages(4);
                synchronized (lock) {
                    if (state == 0) {
                        // The state moves to 1 before the worker starts, so further start messages
                        // are ignored until message 71 or 73 arrives.
                        state = 1; // starting
                        quality = Settings.getQuality(this);
                        screenWorker = NGLScreenWorker.create(quality);

                        screenWorker.setContext(this);
                        screenWorker.setMediaProjection(mediaProjection);
                        screenWorker.setListener(workerListener);

                        Bundle params = message.getData();

                        // The type in the Bundle was set by onStartCommand: 1 uses the stream
                        // profile, 2 picks by URL scheme, 3 writes HLS into httpdPath, and
                        // anything else records to the recording directory.
                        if (params != null && params.getInt("type", 0) == 1) {
                            mediaProfile = Settings.getStreamProfile(this, DeviceUtils.getRotationDegrees(this));
                            recordingType = 1;
                            url = params.getString("url");
                        } else if (params != null && params.getInt("type", 0) == 2) { // This is for livecasting
                            url = params.getString("url");

                            // rtmp destinations use the record profile and all others the HD
                            // profile, so url must be non-null for a livecast.
                            if (url.startsWith("rtmp")) {
                                mediaProfile = Settings.getRecordProfile(this, DeviceUtils.getRotationDegrees(this));
                            } else {
                                mediaProfile = Settings.getHdProfile(this, DeviceUtils.getRotationDegrees(this));
                            }

                            recordingType = 2;
                        } else if (params != null && params.getInt("type", 0) == 3) {
                            mediaProfile = Settings.getMediaProfile(this, DeviceUtils.getRotationDegrees(this));
                            recordingType = 3;
                            url = prepareOutputPath(mediaProfile, httpdPath);
                        } else {
                            mediaProfile = Settings.getProfileByOutputFormat(this, DeviceUtils.getRotationDegrees(this));
                            recordingType = 0;
                            url = prepareOutputPath(mediaProfile, Settings.getRecordingDir(this));
                        }

                        // Publishes the active type so getRecordingType can report it from other
                        // components.
                        session.putInt("ScreenWorkerService:RecordingType", recordingType);
                        screenWorker.setMediaProfile(mediaProfile);
                        // The castApi headers are passed along with the output for every mode.
                        screenWorker.setOutput(url, castApi.getHeaders());

                        screenWorker.start();
                    }
                }
                break;
            case 2:
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_STOP_RECORDING");
                // A stop also cancels any pending auto-restart.
                serviceHandler.removeMessages(4);
                synchronized (lock) {
                    if (state == 2) {
                        state = 1; // stopping
                        screenWorker.stop();
                    } else {
                        // When no worker is running but a quit is in progress, cleanup runs at
                        // once so NGLScreen is still shut down.
                        if (quitting) {
                            serviceHandler.sendEmptyMessage(100);
                        }
                    }
                }
                break;
            // Posted on configuration changes; the new rotation is applied only while the worker
            // is running.
            case 3:
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_SET_ROTATION");
                synchronized (lock) {
                    if (state == 2) {
                        screenWorker.setRotation(Settings.getRotation(this, DeviceUtils.getRotationDegrees(this)));
                    }
                }
                break;
            case 4:
                // Scheduled ten seconds after a start failure or an error when auto-restart is on
                // and the screen is on. It runs only when idle and reissues the stream or live
                // start with the saved url, device and liveName; recordings and captures are not
                // restarted.
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_RESTART_RECORDING");
                synchronized (lock) {
                    if (state == 0) {
                        switch (recordingType) {
                            case 1: {
                                startDeviceStream(this, device, this.url);
                                break;
                            }
                            case 2: {
                                startLiveStream(this, liveName, this.url);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                break;
            case 5:
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_BLUR_SCREEN");
                synchronized (lock) {
                    if (state == 2) {
                        screenWorker.blur();
                    }
                }
                break;
            case 6:
                LogUtils.debug("ScreenWorkerService", "MSG_ACTION_CLEAR_SCREEN");
                synchronized (lock) {
                    if (state == 2) {
                        screenWorker.clear();
                    }
                }
                break;
            // The worker confirmed the start: the state becomes running, the notification switches
            // to its active layout, and listeners are told.
            case 71:
                LogUtils.debug("ScreenWorkerService", "MSG_WORKER_STARTED");
                synchronized (lock) {
                    state = 2;
                }

                UIUtils.collapseStatusBar(this);

                updateStartedState();

                broadcastStatus(2, 0);

                break;
            case 72: {
                // The worker confirmed the stop: the session is reset and cleanup is queued, which
                // runs after this message because both share the looper.
                LogUtils.debug("ScreenWorkerService", "MSG_WORKER_STOPPED");
                synchronized (lock) {
                    state = 0;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                UIUtils.collapseStatusBar(this);

                serviceHandler.sendEmptyMessage(100);

                if (recordingType == 0) {
                    // The renamed path replaces url before the toast, the media scan and the size
                    // lookup, so all three see the final file name.
                    url = renameByTopApp(url);
                    ToastUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.worker_recording_saved, url), Toast.LENGTH_LONG);

                    MediaScannerConnection.scanFile(this, new String[]{url}, new String[]{"video/*"}, null);
                }

                broadcastStatus(0, 0);

                long size = 0;

                // Only file recordings have a local size; other modes report 0.
                if (recordingType == 0) {
                    File f = new File(url);
                    size = f.length();
                }

                // Nanoseconds divided by 1000000 gives milliseconds, e.g. a 90 s session gives
                // 90000.
                long duration = (System.nanoTime() - startTime) / 1000000;
                VirtualCast cast = VirtualCast.fromMediaProfile(mediaProfile, quality, Settings.getVideoOrientation(this), Settings.shouldShowTouches(this), duration, size, appIds);
                virtualCastApi.create(cast, new VirtualCastAPI.CreateRequestResponseListener() {
                    @Override
                    public void onSuccess(VirtualCast cast) {

                    }

                    @Override
                    public void onFailure(Exception e) {

                    }
                });
                break;
            }
            // The worker could not start: the state returns to idle. Two specific codes get their
            // own toast, and any code is passed on with status 4.
            case 73: {
                LogUtils.error("ScreenWorkerService", "MSG_WORKER_START_FAILED");
                synchronized (lock) {
                    state = 0;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                UIUtils.collapseStatusBar(this);

                final int errCode = message.arg1;

                if (errCode == 131) {
                    ToastUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.worker_start_failed_131), Toast.LENGTH_LONG);
                } else if (errCode == 130) {
                    ToastUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.worker_start_failed_130), Toast.LENGTH_LONG);
                }

                broadcastStatus(4, errCode);

                if (Settings.isAutoRestartEnabled(this) && DeviceUtils.isScreenOn(this)) {
                    serviceHandler.sendEmptyMessageDelayed(4, 10 * 1000);
                }

                break;
            }
            // The worker could not stop: the state is forced to idle, cleanup runs, and listeners
            // get status 3 with code 132 whatever arg1 holds.
            case 74: {
                LogUtils.error("ScreenWorkerService", "MSG_WORKER_STOP_FAILED");
                synchronized (lock) {
                    state = 0;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                ToastUtils.showToast(this, Toast.LENGTH_SHORT, getString(R.string.worker_stop_failed), Toast.LENGTH_LONG);

                serviceHandler.sendEmptyMessage(100);

                broadcastStatus(3, 132);

                break;
            }
            // A runtime error ends the session: codes 101 and 102 get specific messages, other
            // codes the generic one, followed by cleanup and the same auto-restart rule as a start
            // failure.
            case 75: {
                LogUtils.error("ScreenWorkerService", "MSG_WORKER_ERROR_OCCURRED");
                synchronized (lock) {
                    state = 0;
                    session.putInt("ScreenWorkerService:RecordingType", -1);
                    session.remove("ScreenWorkService:RecordingUrl");
                }

                String errMsg = getString(R.string.worker_error);
                final int errCode = message.arg1;
                switch (errCode) {
                    case 101:
                        errMsg = getString(R.string.worker_error_101);
                        break;
                    case 102:
                        errMsg = getString(R.string.worker_error_102);
                        break;
                    default:
                        break;
                }

                ToastUtils.showToast(this, Toast.LENGTH_SHORT, errMsg, Toast.LENGTH_LONG);

                serviceHandler.sendEmptyMessage(100);

                broadcastStatus(5, errCode);

                if (Settings.isAutoRestartEnabled(this) && DeviceUtils.isScreenOn(this)) {
                    serviceHandler.sendEmptyMessageDelayed(4, 10 * 1000);
                }

                break;
            }
            case 100:
                // Cancels the periodic size refresh and app detection. On quit it shuts NGLScreen
                // down and clears the flag; otherwise it resets the notification to idle.
                LogUtils.debug("ScreenWorkerService", "MSG_TASK_CLEAN_UP: %s", quitting);
                // Cleanup
                serviceHandler.removeMessages(101);
                serviceHandler.removeMessages(102);
                if (quitting) {
                    quitting = false;
                    NGLScreen.shutdown();
                } else {
                    updateStoppedState();
                }
                break;
            case 101: {
                // Rescheduled before the work so the refresh continues at the growing interval. It
                // is only started for file recordings, where url is a local file.
                serviceHandler.sendEmptyMessageDelayed(101, updateInterval);

                File f = new File(url);
                remoteViews.setTextViewText(R.id.text_extra_info, IOUtils.formatSize(f.length()));
                showNotification();
                if (updateInterval < 60000) {
                    updateInterval += 1000;
                }
                break;
            }
            // A package name from the broadcast takes priority. Without one, devices before
            // Lollipop poll the foreground app every 3 s, while later versions neither poll nor
            // reschedule and reuse the last appInfo.
            case 102: {
                if (message.obj != null) {
                    appInfo = ContextUtils.getAppInfo(this, (String) message.obj);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    appInfo = ContextUtils.getForegroundAppInfo(this, appInfo);
                    serviceHandler.sendEmptyMessageDelayed(102, 3000);
                }
                if (appInfo != null) {
                    // A missing entry counts as 0, so the first detection of an app stores 1 and
                    // the third stores 3.
                    int c = (appCounts.get(appInfo.name) == null) ? 0 : appCounts.get(appInfo.name);
                    appCounts.put(appInfo.name, c + 1);
                    appIds.add(appInfo.packageName);
                    if (recordingType == 2) {
                        // Meta Data for Cast
                        final double time = (System.nanoTime() - startTime) / 1e9;
                        castApi.postCastInfo(appInfo, time);
                        try {
                            // The app info is serialized with MessagePack and sent into the
                            // livecast stream; a serialization failure is only logged.
                            MessagePack msgpack = new MessagePack();
                            byte[] raw = msgpack.write(appInfo);
                            screenWorker.sendMetadata(raw);
                        } catch (IOException e) {
                            LogUtils.exception("ScreenWorkerService", e);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Configuration changes are accepted from anyone; every other action is handled only when the
     * intent's package is this app's, as the senders in this class set it.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                serviceHandler.sendEmptyMessage(3);
            } else if (TextUtils.equals(intent.getPackage(), getPackageName())) {
                if ("com.zenmelix.shou.action.record".equals(action)) {
                    serviceHandler.sendEmptyMessage(0);
                } else if ("com.zenmelix.shou.action.quit".equals(action)) {
                    // The flag is set before the stop message, so either the stop path or cleanup
                    // shuts NGLScreen down. The service leaves the foreground and stops itself
                    // without waiting for the worker.
                    quitting = true;
                    serviceHandler.sendEmptyMessage(2);
                    BubbleService.stopBubbleService(context);
                    stopForeground(true);
                    stopSelf();
                } else if ("com.zenmelix.shou.action.broadcast".equals(action)) {
                    UIUtils.collapseStatusBar(ScreenWorkerService.this);
                    startActivity(new Intent(ScreenWorkerService.this, BroadcastActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if ("com.zenmelix.shou.action.block_screen".equals(action)) {
                    serviceHandler.sendEmptyMessage(5);
                } else if ("com.zenmelix.shou.action.resume_screen".equals(action)) {
                    serviceHandler.sendEmptyMessage(6);
                } else if ("com.zenmelix.shou.action_determin_application".equals(action)) {
                    String package_name = intent.getStringExtra("packageName");
                    // package_name may be null, in which case message 102 falls back to its
                    // polling branch.
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(102, package_name));
                }
            }
        }
    };

    /**
     * Called when the binder linked in registerProjectionCallback dies; it sends the quit
     * broadcast so the normal quit path runs.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            LogUtils.error("ScreenWorkerService", "Quit due to ScreenComposerService died!");
            // Stop the service
            Intent intent = new Intent("com.zenmelix.shou.action.quit");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    };

    /**
     * Turns the screen-capture permission result into a MediaProjection kept in the static field;
     * returns false when the manager yields none. It needs Lollipop and must run before a start
     * request for onStartCommand to accept it when NGLScreen is not ready.
     */
    @SuppressLint("NewApi")
    public static boolean initProjection(Context context, Intent intent) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, intent);

        return (mediaProjection != null);
    }

    /**
     * The first call builds the builder and promotes the service with startForeground under id 1;
     * later calls rebuild from the current remoteViews and repost under the same id, replacing the
     * shown notification.
     */
    private void showNotification() {
        if (notificationBuilder == null) {
            initRemoteViews();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new Notification.Builder(this.getApplicationContext());

            notificationBuilder.setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true).setAutoCancel(false);

            notificationBuilder.setSmallIcon(R.drawable.ic_stat_idle);

            Intent intent = new Intent(this, ScreenActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("intent_extra_from", "intent_extra_from_service");
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            int NOTIFICATION = 1;
            startForeground(NOTIFICATION, notificationBuilder.setContent(remoteViews).build());
        } else {
            Notification notification = notificationBuilder.setContent(remoteViews).build();
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Forwards the new configuration to any open windows so they can adjust to it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (floatingWindow != null) {
            floatingWindow.updateConfiguration(newConfig);
        }
        if (msgWindow != null) {
            msgWindow.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The receiver is registered and the notification shown before anything else.
     * registerProjectionCallback may call stopSelf when neither a projection nor a live NGLScreen
     * exists, and the session starts with type -1 (idle).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerActionReceiver(true);
        initRemoteViews();
        showNotification();
        registerProjectionCallback();
        session = new Session(this);
        session.putInt("ScreenWorkerService:RecordingType", -1);
        castApi = new CastAPI(this);
        virtualCastApi = new VirtualCastAPI(this);

        // Worker thread before Lollipop, the current looper afterwards
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HandlerThread thread = new HandlerThread("ScreenWorkerServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            looper = thread.getLooper();
            LogUtils.debug("ScreenWorkerService", "%s:%s", looper.toString(), Looper.getMainLooper().toString());
        } else {
            looper = Looper.myLooper();
            LogUtils.debug("ScreenWorkerService", "%s:%s", Looper.myLooper().toString(), Looper.getMainLooper().toString());
        }

        quitting = false;
        serviceHandler = new ServiceHandler(this, looper);
        // Service lifecycle callbacks run on the main thread, so bubble messages are always
        // handled there even when serviceHandler uses the worker thread.
        bubbleHandler = new BubbleHandler(this, Looper.myLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the worker thread of onCreate ends here, never the main looper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            looper.quit();
        }
        registerActionReceiver(false);
        session.putInt("ScreenWorkerService:RecordingType", -1);
        session.remove("ScreenWorkService:RecordingUrl");
    }

    /**
     * With START_NOT_STICKY the system does not restart the service with a null intent after it is
     * killed. Starts are accepted only when NGLScreen is ready or a projection exists; otherwise
     * the service stops itself.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (NGLScreen.isReady() || mediaProjection != null) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        Message msg = serviceHandler.obtainMessage(1);
                        Bundle params = new Bundle();
                        params.putInt("type", type);
                        params.putString("url", intent.getStringExtra("url"));
                        msg.setData(params);
                        // liveName and device are written before the message is posted so the
                        // handler and a later restart see them; they are overwritten even when the
                        // extras are absent.
                        liveName = intent.getStringExtra("live_name");
                        device = intent.getParcelableExtra("device");
                        serviceHandler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
            } else {
                stopSelf();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Resets per-session statistics and the start time, stores elapsedRealtime so other screens
     * can match the chronometer base, and sets the notification for the type. App detection is
     * scheduled for record and live, and the size refresh only for record.
     */
    private void updateStartedState() {
        appCounts.clear();
        appIds.clear();
        startTime = System.nanoTime();
        session.putLong("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime());

        updateInterval = 1000;
        remoteViews.setViewVisibility(R.id.button_broadcast, View.GONE);
        remoteViews.setImageViewResource(R.id.image_record, R.drawable.ic_notification_record_active);
        remoteViews.setChronometer(R.id.text_time_elapsed, SystemClock.elapsedRealtime(), "%s", true);

        switch (recordingType) {
            case 0:
                serviceHandler.sendEmptyMessageDelayed(102, 1000);
                serviceHandler.sendEmptyMessageDelayed(101, updateInterval);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_recording);
                notificationBuilder.setTicker(getString(R.string.worker_record_started));
                break;
            case 1: {
                remoteViews.setTextViewText(R.id.text_extra_info, getString(R.string.worker_device_name, device.getName()));
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_stream);
                notificationBuilder.setTicker(getString(R.string.worker_stream_started));
                break;
            }
            case 2:
                serviceHandler.sendEmptyMessageDelayed(102, 1000);
                remoteViews.setTextViewText(R.id.text_extra_info, getString(R.string.worker_live_name, liveName));
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_live);
                notificationBuilder.setTicker(getString(R.string.worker_live_started));
                break;
            case 3: {
                // The capture address shown in the notification is also stored in the session,
                // where getRecordingUrl reads it.
                String ipPort = device.getHost() + ":" + device.getPort();
                String text_extra_info_str = getString(R.string.worker_capture_address, ipPort);
                remoteViews.setTextViewText(R.id.text_extra_info, text_extra_info_str);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_stream);
                notificationBuilder.setTicker(getString(R.string.worker_capture_started));
                session.putString("ScreenWorkService:RecordingUrl", text_extra_info_str);
                break;
            }
            default:
                break;
        }

        showNotification();
    }

    /**
     * Sends the same broadcast as the notification's record button, so it starts when idle and
     * stops when running.
     */
    public static void toggleRecording(Context context) {
        Intent intent = new Intent("com.zenmelix.shou.action.record");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Returns -1 when no session is active or the service never ran.
     */
    public static int getRecordingType(Context context) {
        Session session = new Session(context);
        return session.getInt("ScreenWorkerService:RecordingType", -1);
    }

    /**
     * Restores the idle notification layout and picks the stop ticker from the type of the session
     * that just ended.
     */
    private void updateStoppedState() {
        remoteViews.setViewVisibility(R.id.button_broadcast, View.VISIBLE);
        remoteViews.setImageViewResource(R.id.image_record, R.drawable.ic_notification_record);
        remoteViews.setChronometer(R.id.text_time_elapsed, SystemClock.elapsedRealtime(), "%s", false);
        remoteViews.setTextViewText(R.id.text_extra_info, "0B");

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_idle);
        if (recordingType == 0) {
            notificationBuilder.setTicker(getString(R.string.worker_record_stopped));
        } else if (recordingType == 1) {
            notificationBuilder.setTicker(getString(R.string.worker_stream_stopped));
        } else if (recordingType == 2) {
            notificationBuilder.setTicker(getString(R.string.worker_live_stopped));
        } else if (recordingType == 3) {
            notificationBuilder.setTicker(getString(R.string.worker_capture_stopped));
        }

        showNotification();
    }

    /**
     * Only capture sessions store a value, so every other mode returns "".
     */
    public static String getRecordingUrl(Context context) {
        Session session = new Session(context);
        return session.getString("ScreenWorkService:RecordingUrl", "");
    }

    /**
     * Must be called with true once and later with false once, since unregistering a receiver that
     * was never registered throws.
     */
    private void registerActionReceiver(boolean register) {
        if (register) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenmelix.shou.action.record");
            filter.addAction("com.zenmelix.shou.action.broadcast");
            filter.addAction("com.zenmelix.shou.action.quit");
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            filter.addAction("com.zenmelix.shou.action.block_screen");
            filter.addAction("com.zenmelix.shou.action.resume_screen");
            filter.addAction("com.zenmelix.shou.action_determin_application");
            // Only this app (and the system) holds the permission, so other apps can't send these.
            registerReceiver(actionReceiver, filter, "com.zenmelix.shou.permission.ACTION", null);
        } else {
            unregisterReceiver(actionReceiver);
        }
    }

    /**
     * 201 shows the bubble and the message window when each is enabled in settings; 202 hides
     * both.
     */
    private void handleBubbleMessage(Message message) {
        switch (message.what) {
            case 201:
                if (Settings.isBubbleEnabled(this)) {
                    showFloatingWindow();
                }
                if (Settings.isMsgPopEnabled(this)) {
                    showMsgWindow();
                }
                break;
            case 202:
                hideFloatingWindow();
                hideMsgWindow();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the window once, then passes the current user, avatar and whether this is a livecast
     * on every show.
     */
    private void showFloatingWindow() {
        if (floatingWindow == null) {
            String user_id = session.getString("user_id", null);

            floatingWindow = new FloatingWindow(this, user_id);
        }
        String user_id = session.getString("user_id", null);
        String logo_url = session.getString("avatar_small", null);
        floatingWindow.show(user_id, logo_url, recordingType == 2);
    }

    /**
     * Stops BubbleService, detaches and releases the window, then drops it so the next show builds
     * a new one.
     */
    private void hideFloatingWindow() {
        if (floatingWindow != null) {
            BubbleService.stopBubbleService(this);

            String user_id = session.getString("user_id", null);
            floatingWindow.detach(user_id);

            floatingWindow.release(); // clean up
            floatingWindow = null;
        }
    }

    /**
     * Scans the running services for this class name within this app's package.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.zenmelix.shou.service.ScreenWorkerService".equals(service.service.getClassName()) &&
                    service.service.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the existing window if one is still held.
     */
    private void showMsgWindow() {
        if (msgWindow == null) {
            String user_id = session.getString("user_id", null);
            msgWindow = new MsgWindow(this, user_id);

        }
        msgWindow.show();
    }

    /**
     * The window is discarded after hiding, so the next show builds a new one.
     */
    private void hideMsgWindow() {
        if (msgWindow != null) {
            msgWindow.hide();
            msgWindow = null;
        }
    }

    /**
     * With a projection it registers a callback; a null handler means the callback runs on the
     * calling thread's looper. Without one it links deathRecipient to NGLScreen's binder, and a
     * RemoteException there means that service is not running, so this service stops.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerProjectionCallback() {
        if (mediaProjection != null) {
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                }
            }, null);
        } else {
            try {
                NGLScreen.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                // Screen Capture is not started yet
                LogUtils.error("ScreenWorkerService", "ScreenComposerService not started yet!");
                e.printStackTrace();
                stopSelf();
            }
        }
    }
}
