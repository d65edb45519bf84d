package com.zenmelix.shou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenmelix.shou.stub.ApiServer;
import com.zenmelix.shou.stub.FirebaseStandIn;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in servers (REST API, Firebase) once per JVM, on the ports the app's address
 * settings name, and waits on the main looper for callbacks.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void start() {
        // A system property, not a static field: Robolectric may load this class more than once.
        synchronized (System.class) {
            if (System.getProperty("shou.standins") != null) {
                return;
            }
            android.content.Context context = RuntimeEnvironment.getApplication();
            ApiServer.start(port(context.getString(R.string.api_base_url)));
            FirebaseStandIn.start(port(context.getString(R.string.firebase_realtime_url)));
            System.setProperty("shou.standins", "started");
        }
    }

    private static int port(String url) {
        return URI.create(url).getPort();
    }

    /** Idles the main looper until done, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
