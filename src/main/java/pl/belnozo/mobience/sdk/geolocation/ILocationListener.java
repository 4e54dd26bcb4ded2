package pl.belnozo.mobience.sdk.geolocation;

import android.location.Location;

/**
 * Gets each fix that is better than the one before.
 */
public interface ILocationListener {
    /**
     * Implementations should not rely on a fixed thread.
     */
    void onLocationChanged(Location location);
}
