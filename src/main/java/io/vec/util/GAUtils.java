/*
 * Reports screen views to Google Analytics through the tracker that the app's Application object
 * owns.
 */
package io.vec.util;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.zenmelix.shou.ShouApplication;

import java.util.HashMap;
import java.util.Map;

public class GAUtils {

    /** Sends a screen view hit for screenName on the app tracker. */
    public static void sendScreenView(Context context, String screenName) {
        Tracker tracker = ((ShouApplication) context.getApplicationContext())
                .getTracker(ShouApplication.GATrackerName.APP_TRACKER);
        // The screen name stays set on the tracker, so later hits from this tracker carry it too.
        tracker.setScreenName(screenName);
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "screenview");
        tracker.send(hit);
    }
}
