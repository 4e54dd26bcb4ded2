package pl.belnozo.mobience.sdk.geolocation;

import android.location.Location;

/**
 * One way of getting fixes for Geolocation; it reads the settings from its Geolocation and is
 * told when they change.
 */
interface IGeolocationImpl {

    Location getLastKnownLocation();

    void requestLocationUpdate();

    void start();

    void stop();

    /** Re-decides which providers to listen to (after a new best fix). */
    void updateProviders();

    /**
     * Called after the Geolocation's setting has changed, so the implementation reads the new
     * value itself.
     */
    void updatedAccuracy();

    void updatedInterval();

    void updatedSmartModeEnabled();
}
