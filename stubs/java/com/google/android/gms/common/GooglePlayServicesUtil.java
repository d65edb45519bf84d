// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil). The host has no
// Play services APK to check; the billing it stands for is the io.vec.util.billing stand-in, which is
// always there, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
