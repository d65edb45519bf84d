// Stand-in for the maker's native io.vec.ngl library: NGLScreen, the client of the native screen
// capture daemon (the alternative to MediaProjection). There is no daemon here. The rule: prepare()
// starts the stand-in daemon, so it is ready from then on and the callback gets onSuccess (posted on
// the main looper); shutdown() stops it. linkToDeath needs a running daemon, as a binder would.
package io.vec.ngl;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public final class NGLScreen {
    private static volatile boolean ready;
    private static final List<IBinder.DeathRecipient> recipients = new ArrayList<IBinder.DeathRecipient>();

    private NGLScreen() {
    }

    public static boolean isReady() {
        return ready;
    }

    public static void prepare(Context context, final ScreenCallback callback) {
        ready = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void shutdown() {
        ready = false;
        synchronized (recipients) {
            recipients.clear();
        }
    }

    public static void linkToDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException {
        if (!ready) {
            throw new RemoteException("screen capture daemon is not running");
        }
        synchronized (recipients) {
            recipients.add(recipient);
        }
    }
}
