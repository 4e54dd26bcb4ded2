// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent).
package com.flurry.android;

import android.util.Log;

/**
 * Logs the events and page views it is given, tagged with the version name.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String versionName;
    private static boolean reportLocation = true;
    private static int pageViews;

    public static synchronized void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId + " (version " + versionName + ")");
    }

    public static synchronized void onPageView() {
        pageViews++;
        Log.i(TAG, "page view #" + pageViews);
    }

    public static synchronized void setReportLocation(boolean report) {
        reportLocation = report;
        Log.i(TAG, "report location " + reportLocation);
    }

    public static synchronized void setVersionName(String version) {
        versionName = version;
    }
}
