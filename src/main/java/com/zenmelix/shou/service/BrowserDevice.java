package com.zenmelix.shou.service;

import android.content.ContentValues;
import android.content.Context;

public class BrowserDevice extends AirDevice {

    public BrowserDevice(String name, String hwaddr, String ipaddr, int port, int rsa) {
        super(name, hwaddr, ipaddr, port, rsa);
    }

    public BrowserDevice(ContentValues values) {
        super(values);
    }

    public static BrowserDevice createBrowserDevice(String ipaddr, String name) {
        String display_name = name;
        String service_id = "browser:__key__browser__shou__";

        // Port 6777 matches the HTTP server that AirPlayService starts. The fixed service id is
        // passed in the hwaddr position.
        return new BrowserDevice(display_name, service_id, ipaddr, 6777, 1);
    }

    @Override
    public void validateScreenMirror(Context context, AirDevice$ScreenMirrorValidationListener listener) {
        new BrowserDevice$1(this, listener, context).execute();
    }
}
