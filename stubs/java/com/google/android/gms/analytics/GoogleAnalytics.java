// Stand-in for Google Play services' analytics entry point (com.google.android.gms.analytics.GoogleAnalytics).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance per process; gives one Tracker per tracking id.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
