package pl.belnozo.mobience.sdk.geolocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Hands a provider's fixes to the Geolocation. A one-shot listener is kept registered until it
 * has delivered its fix.
 */
final class GeolocationListener implements LocationListener {

    private final WeakReference<Geolocation> m_GeoRef;

    /** True while a one-shot request waits for its fix. */
    boolean m_bDoNotRemove;

    GeolocationListener(Geolocation geo, boolean oneShot) {
        // Held weakly so the location manager's registration does not keep the Geolocation alive.
        m_GeoRef = new WeakReference<Geolocation>(geo);
        m_bDoNotRemove = oneShot;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Cleared on the first fix, even when the Geolocation is gone or the fix is null.
        m_bDoNotRemove = false;
        Geolocation geo = m_GeoRef.get();
        if (geo != null && location != null) {
            geo.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
