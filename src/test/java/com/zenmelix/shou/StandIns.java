package com.zenmelix.shou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.zenmelix.shou.stub.ApiServer;
import com.zenmelix.shou.stub.FirebaseStandIn;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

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

    private static final Map<Application, Map<String, ServiceController<? extends Service>>> SERVICES =
            new WeakHashMap<>();

    /**
     * Does what Android does with the services the app started or stopped since the last call
     * (Robolectric only records them): one instance per service class, created on its first start,
     * given each start's intent, destroyed when stopped.
     */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Map<String, ServiceController<? extends Service>> running = SERVICES.computeIfAbsent(app, a -> new HashMap<>());
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(name).destroy();
            }
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The running instance of a service class that runServices started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller =
                SERVICES.getOrDefault(RuntimeEnvironment.getApplication(), new HashMap<>()).get(type.getName());
        return controller == null ? null : type.cast(controller.get());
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
