/*
 * Sets up Firebase with the application context at startup and sends analytics events through one
 * Google Analytics tracker, created on first use. logEvent, logTimedEvent and trackBillingResult
 * all end in sendEvent. sendEvent builds a hit map and reaches the tracker through the application
 * context, so any Context of this app can be passed in.
 */
package com.zenmelix.shou;

import android.app.Application;
import android.content.Context;

import com.firebase.client.Firebase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.vec.util.billing.IabResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: prepares Firebase for the realtime services and sends the app's analytics
 * events to its Google Analytics tracker.
 */
public class ShouApplication extends Application {

    public enum GATrackerName {
        APP_TRACKER
    }

    /**
     * Trackers by name, filled only by getTracker, so each name keeps one tracker for the life of
     * the process.
     */
    private final Map<GATrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // RealtimeService and ChatService create Firebase references, which need the context.
        Firebase.setAndroidContext(this);
    }

    /**
     * Synchronized so two threads asking at once cannot both create a tracker for the same name.
     */
    public synchronized Tracker getTracker(GATrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID");
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }

    public static void logEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }

    /**
     * An event that carries a number as its value, such as an error code.
     */
    public static void logTimedEvent(Context context, String category, String action, String label, int value) {
        sendEvent(context, category, action, label, value);
    }

    /**
     * The label joins the response code and message with a space, e.g. code 0 with message "OK"
     * gives "0 OK".
     */
    public static void trackBillingResult(Context context, IabResult result) {
        logEvent(context, "Billing", result.isSuccess() ? "Billing success" : "Billing failure",
                result.getResponse() + " " + result.getMessage());
    }

    private static void sendEvent(Context context, String category, String action, String label, Integer value) {
        Map<String, String> hit = new HashMap<>();
        // The keys are Measurement Protocol parameters: t is the hit type, ec the category, ea the
        // action, el the label and ev the value.
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        // Only logTimedEvent passes a value, so plain events carry no &ev.
        if (value != null) {
            hit.put("&ev", String.valueOf(value));
        }
        ((ShouApplication) context.getApplicationContext()).getTracker(GATrackerName.APP_TRACKER).send(hit);
    }
}
