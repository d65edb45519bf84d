/*
 * Describes the device's own HTTP server as a castable target that a web browser opens, and checks
 * before a screen mirror that this server answers. createBrowserDevice fills in the fixed identity
 * and port. validateScreenMirror runs ServerCheckTask off the main thread and reports the result
 * back through the listener when the task completes.
 */
package com.zenmelix.shou.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class BrowserDevice extends AirDevice {

    public BrowserDevice(String name, String hwaddr, String ipaddr, int port, int type) {
        super(name, hwaddr, ipaddr, port, type);
    }

    public BrowserDevice(ContentValues values) {
        super(values);
    }

    public static BrowserDevice createBrowserDevice(String ipaddr, String name) {
        String display_name = name;
        String service_id = "browser:__key__browser__shou__";

        // Port 6777 is the port AirPlayService starts its HTTPD on, and type 1 is the type whose
        // rows that service resets when the server stops.
        return new BrowserDevice(display_name, service_id, ipaddr, 6777, 1);
    }

    @Override
    public void validateScreenMirror(Context context, ScreenMirrorValidationListener listener) {
        new ServerCheckTask(this, listener, context).execute();
    }

    /**
     * The browser fetches the capture from this device's own HTTP server, so the mirror is possible
     * while that server answers on the device's port.
     */
    static class ServerCheckTask extends AsyncTask<Void, Void, Boolean> {
        final BrowserDevice device;
        final ScreenMirrorValidationListener listener;
        final Context context;

        ServerCheckTask(BrowserDevice device, ScreenMirrorValidationListener listener, Context context) {
            this.device = device;
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("http", "localhost", device.getPort(), "/").openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                // Any HTTP status counts as an answer, even an error code. Only an IOException
                // makes the result false, and that includes either of the 3-second timeouts.
                connection.getResponseCode();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            // Runs on the main thread with the background result, so the listener may touch the
            // UI.
            listener.onScreenMirrorValidated(device, valid);
        }
    }
}
