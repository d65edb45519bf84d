package com.zenmelix.shou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.User;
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
    private static ApiServer api;
    private static int users;

    private StandIns() {
    }

    /** The REST stand-in (for its test hooks); null if another class loader started it. */
    public static ApiServer api() {
        return api;
    }

    public static void start() {
        // A system property, not a static field: Robolectric may load this class more than once.
        synchronized (System.class) {
            if (System.getProperty("shou.standins") != null) {
                return;
            }
            android.content.Context context = RuntimeEnvironment.getApplication();
            api = ApiServer.start(port(context.getString(R.string.api_base_url)), context.getString(R.string.firebase_realtime_url));
            FirebaseStandIn.start(port(context.getString(R.string.firebase_realtime_url)));
            System.setProperty("shou.standins", "started");
        }
    }

    /** Signs in through the app's own API classes and keeps the account as sign-in does. */
    public static User signIn(String identify, String password) {
        start();
        return keep(new AccountAPI(RuntimeEnvironment.getApplication()).loginByIdentify(identify, password));
    }

    /** Signs up a new user (a fresh name each call) and keeps the account as sign-up does. */
    public static User newUser(String name) {
        start();
        Account account = new Account();
        account.username = name + (++users) + Long.toString(System.nanoTime() % 100000, 36);
        account.email = account.username + "@example.com";
        account.password = account.username + "-pass";
        account.display_name = name;
        return keep(new AccountAPI(RuntimeEnvironment.getApplication()).create(account));
    }

    private static User keep(rx.Observable<User> call) {
        final User[] user = new User[1];
        final Throwable[] error = new Throwable[1];
        call.subscribe(u -> user[0] = u, e -> error[0] = e);
        idleUntil(() -> user[0] != null || error[0] != null);
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        new UserAPI(RuntimeEnvironment.getApplication()).saveAccount(user[0]);
        return user[0];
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
        destroyStopped(running);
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
        }
        destroyStopped(running);
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** A service may stop itself at any time, also from its own threads. */
    private static void destroyStopped(Map<String, ServiceController<? extends Service>> running) {
        running.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    /** The running instance of a service class that runServices started, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller =
                SERVICES.getOrDefault(RuntimeEnvironment.getApplication(), new HashMap<>()).get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Installs the package with a launcher activity, as the store would. */
    public static void install(String packageName) {
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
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
