// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.GoogleAnalytics):
// no network; it only remembers what it is given, for tests to read.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<String> activityReports = new ArrayList<String>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        activityReports.add("start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        activityReports.add("stop " + activity.getClass().getName());
    }

    /** What reportActivityStart/Stop were told, oldest first ("start NAME" / "stop NAME"). */
    public List<String> getActivityReports() {
        return Collections.unmodifiableList(activityReports);
    }
}
