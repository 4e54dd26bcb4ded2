// Stand-in for Google Play services' analytics tracker (com.google.android.gms.analytics.Tracker).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs every hit it is given, with the screen name set at that time, and keeps the last one.
 */
public class Tracker {
    private static final String TAG = "GATracker";

    private final String trackingId;
    private String screenName;
    private boolean flagEnabled;
    public Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Turns the tracker's optional reporting flag on or off. */
    public void T(boolean enabled) {
        flagEnabled = enabled;
    }

    /** Sets the screen name sent with the following hits; null clears it. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (screenName != null)
            sent.put("screen", screenName);
        lastHit = sent;
        Log.i(TAG, trackingId + (flagEnabled ? " (flag on) " : " ") + sent);
    }
}
