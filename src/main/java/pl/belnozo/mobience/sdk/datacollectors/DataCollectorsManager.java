package pl.belnozo.mobience.sdk.datacollectors;

import android.location.Location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.belnozo.mobience.sdk.datacollectors.mock.MockDataCollector;
import pl.belnozo.mobience.sdk.hitemitter.Hit;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * Turns collected data into hits for the HitCollectorManager. The remote config may switch
 * collectors off ("appCollectors": {"event": true, "session": false, ...}; unnamed ones stay on).
 */
public final class DataCollectorsManager {

    private static final String LOG_TAG = "DataCollectorsManager";
    private static DataCollectorsManager sInstance;

    /**
     * Names of collectors switched off. Any name not here is on, including names the config never
     * mentions.
     */
    private final Set<String> mDisabled = new HashSet<String>();

    private DataCollectorsManager() {
    }

    public static DataCollectorsManager getSingleton() {
        synchronized (DataCollectorsManager.class) {
            if (sInstance == null) {
                sInstance = new DataCollectorsManager();
                // applies a stored config to the managers of this process
                RemoteConfigManager.getSingleton();
            }
            return sInstance;
        }
    }

    public static void dispose() {
        synchronized (DataCollectorsManager.class) {
            // The next getSingleton() makes a fresh instance with no disabled collectors and
            // re-applies the stored config.
            sInstance = null;
        }
    }

    public void addEventHitToRealtimeGemius(Map<String, Object> data) {
        add("event", data);
    }

    public void addAppInstallEventHitToRealtimeGemius(Map<String, Object> data) {
        add("appInstall", data);
    }

    public void addHit(MockDataCollector collector, Map<String, Object> data) {
        add(collector.getName(), data);
    }

    public void addLocationHit(Location location) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("lat", location.getLatitude());
        data.put("lon", location.getLongitude());
        data.put("accuracy", location.getAccuracy());
        // The hit keeps the fix's own time, not the time it is filed.
        add("location", new Hit("location", data, location.getTime()));
    }

    private void add(String collector, Map<String, Object> data) {
        add(collector, new Hit(collector, data));
    }

    private void add(String collector, Hit hit) {
        // Location hits are checked under "location" and MockDataCollector hits under "session".
        if (!isCollectorEnabled(collector)) {
            Logger.debug(LOG_TAG, "Collector off: " + collector);
            return;
        }
        HitCollectorManager.getInstance().addHit(hit);
    }

    public boolean isCollectorEnabled(String collector) {
        synchronized (mDisabled) {
            return !mDisabled.contains(collector);
        }
    }

    public void configureDataCollectors(Map<String, Object> config) {
        synchronized (mDisabled) {
            // Cleared first, so a null config, or one with no false entry, turns every collector
            // on.
            mDisabled.clear();
            if (config == null) {
                return;
            }
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                // Only a Boolean false disables: {"event": true, "session": false} turns off
                // "session" alone, and the string "false" disables nothing.
                if (Boolean.FALSE.equals(entry.getValue())) {
                    mDisabled.add(entry.getKey());
                }
            }
        }
    }
}
