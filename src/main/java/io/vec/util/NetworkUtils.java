/*
 * Tells whether the device currently lacks a connected network.
 */
package io.vec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** True when no network is connected. */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as offline, and so does an active network that is not yet
        // connected.
        return info == null || !info.isConnected();
    }
}
