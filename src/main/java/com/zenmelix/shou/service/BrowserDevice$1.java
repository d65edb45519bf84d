package com.zenmelix.shou.service;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The browser fetches the capture from this device's own HTTP server, so the mirror is possible
 * while that server answers on the device's port.
 */
class BrowserDevice$1 extends AsyncTask<Void, Void, Boolean> {
    final BrowserDevice device;
    final AirDevice$ScreenMirrorValidationListener listener;
    final Context context;

    BrowserDevice$1(BrowserDevice device, AirDevice$ScreenMirrorValidationListener listener, Context context) {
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
        listener.onScreenMirrorValidated(device, valid);
    }
}
