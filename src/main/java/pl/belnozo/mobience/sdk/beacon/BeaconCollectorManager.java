package pl.belnozo.mobience.sdk.beacon;

import java.util.Map;

/**
 * Settings of the beacon collector ("beaconCollector": {"enabled": bool, "scanInterval": s}).
 * This build does not scan for beacons (MobienceSDKSystem.isBeacon() is false).
 */
public final class BeaconCollectorManager {

    private static BeaconCollectorManager sInstance;

    public boolean enabled;
    /** Seconds between scans. */
    public int scanInterval;

    private BeaconCollectorManager() {
    }

    public static BeaconCollectorManager getInstance() {
        synchronized (BeaconCollectorManager.class) {
            if (sInstance == null) {
                sInstance = new BeaconCollectorManager();
            }
            return sInstance;
        }
    }

    public void configure(Map<String, Object> config) {
        // Only a Boolean true enables; a null config or a missing or non-boolean value leaves it
        // off.
        enabled = config != null && Boolean.TRUE.equals(config.get("enabled"));
        Object interval = config != null ? config.get("scanInterval") : null;
        // Any JSON number is taken and truncated, so 2.9 gives 2; anything else gives 0.
        scanInterval = interval instanceof Number ? ((Number) interval).intValue() : 0;
    }
}
