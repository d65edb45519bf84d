// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): no network; it counts
// open sessions and keeps logged events in memory, for tests to read.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static int openSessions;
    private static final List<Map.Entry<String, Map<String, String>>> events =
            new ArrayList<Map.Entry<String, Map<String, String>>>();

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    /** Keeps the event's name with a copy of its parameters. */
    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        Map<String, String> copy = parameters == null
                ? new HashMap<String, String>() : new HashMap<String, String>(parameters);
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventId, copy));
    }

    public static synchronized int getOpenSessions() {
        return openSessions;
    }

    public static synchronized List<Map.Entry<String, Map<String, String>>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<Map.Entry<String, Map<String, String>>>(events));
    }
}
