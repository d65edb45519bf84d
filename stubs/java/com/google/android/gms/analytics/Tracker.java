// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.Tracker):
// no network; sent hits are kept in memory, for tests to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Later hits carry this screen name ("&cd"). */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps a copy of the hit, with the tracking id ("&tid") and current screen name added. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        sentHits.add(hit);
    }

    public List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(sentHits);
    }
}
