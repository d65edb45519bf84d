// Stand-in for Cling 1.0 (org.teleal.cling.android): the Android service that runs the UPnP stack
// (here org.teleal.cling.UpnpServiceImpl) while it is created.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;

public class AndroidUpnpServiceImpl extends Service {
    protected UpnpService upnpService;

    @Override
    public void onCreate() {
        super.onCreate();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        createConfiguration(wifiManager);
        upnpService = new UpnpServiceImpl();
    }

    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new AndroidUpnpServiceConfiguration(wifiManager);
    }

    /**
     * Nothing binds in this app; the stack runs while the service is started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }
}
