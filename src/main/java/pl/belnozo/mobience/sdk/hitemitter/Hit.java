package pl.belnozo.mobience.sdk.hitemitter;

import android.util.Pair;

import pl.belnozo.mobience.sdk.utils.ConnectionHelper;

/**
 * One piece of collected data, filed under the name of the collector that made it.
 */
public final class Hit {

    /** When (server clock, ms), and whether that time is a location fix's time. */
    final Pair<Long, Boolean> mHitTimestamp;
    /**
     * Hit has no equals or hashCode, so the manager's set keeps every instance, even two hits with
     * the same data.
     */
    final Object mData;
    final String mDataCollectorName;

    public Hit(String dataCollectorName, Object data) {
        // The device time is shifted onto the server's clock by the offset from the last config;
        // false marks it as not a fix's time.
        mHitTimestamp = new Pair<Long, Boolean>(ConnectionHelper.getTime(), false);
        mData = data;
        mDataCollectorName = dataCollectorName;
    }

    /** A location fix's hit, at the fix's time. */
    public Hit(String dataCollectorName, Object data, long locationTime) {
        mHitTimestamp = new Pair<Long, Boolean>(locationTime, true);
        mData = data;
        mDataCollectorName = dataCollectorName;
    }
}
