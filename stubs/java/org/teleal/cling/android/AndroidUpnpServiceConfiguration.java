// Stand-in for Cling 1.0 (org.teleal.cling.android): the settings of the UPnP stack on Android. The
// stand-in stack (org.teleal.cling.UpnpServiceImpl) only listens on this machine, so nothing here is
// read yet; subclasses carry what the app adds.
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

public class AndroidUpnpServiceConfiguration {
    protected final WifiManager wifiManager;

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }
}
