package pl.belnozo.mobience.sdk.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;

import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * Geolocation where Play services are present: one listener on the fused provider, which picks
 * the sources itself.
 */
final class GeolocationGoogleImpl implements IGeolocationImpl {

    private static final String LOG_TAG = "GeolocationGoogleImpl";
    /**
     * A device without this provider makes the calls throw IllegalArgumentException, which is
     * caught below.
     */
    private static final String FUSED_PROVIDER = "fused";

    private final Context m_Context;
    private final WeakReference<Geolocation> m_GeoRef;
    private final LocationManager m_LocationManager;
    private GeolocationListener m_Listener;
    private boolean m_bStarted = false;

    GeolocationGoogleImpl(Context appContext, Geolocation geolocation) {
        m_Context = appContext;
        m_GeoRef = new WeakReference<Geolocation>(geolocation);
        m_LocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public synchronized Location getLastKnownLocation() {
        try {
            return m_LocationManager.getLastKnownLocation(FUSED_PROVIDER);
        } catch (SecurityException e) {
            Logger.error(LOG_TAG, "no permission for the last fix: " + e);
        } catch (IllegalArgumentException e) {
            Logger.error(LOG_TAG, "fused provider not available: " + e);
        }
        return null;
    }

    @Override
    public void requestLocationUpdate() {
        // Replaces any current listener with a one-shot one at the same interval.
        listen(true);
    }

    @Override
    public void start() {
        m_bStarted = true;
        listen(false);
    }

    @Override
    public synchronized void stop() {
        m_bStarted = false;
        if (m_Listener != null) {
            m_LocationManager.removeUpdates(m_Listener);
            m_Listener = null;
        }
    }

    @Override
    public void updateProviders() {
        // the fused provider chooses its sources itself
    }

    @Override
    public void updatedAccuracy() {
        // the fused provider chooses its sources itself
    }

    @Override
    public void updatedInterval() {
        // Re-registers only when started, so changing the interval alone never starts updates.
        if (m_bStarted) {
            listen(false);
        }
    }

    @Override
    public void updatedSmartModeEnabled() {
        // Smart mode is not used by this implementation
    }

    /** (Re)registers the listener with the current interval. */
    private synchronized void listen(boolean oneShot) {
        Geolocation geo = m_GeoRef.get();
        // With the Geolocation gone, nothing is registered and any old listener stays.
        if (geo == null) {
            return;
        }
        // The old listener is removed first, so only one registration exists at a time.
        if (m_Listener != null) {
            m_LocationManager.removeUpdates(m_Listener);
        }
        m_Listener = new GeolocationListener(geo, oneShot);
        try {
            // Seconds to milliseconds with negatives clamped: 30 gives 30000 ms, -5 gives 0. Fixes
            // arrive on the main looper.
            m_LocationManager.requestLocationUpdates(FUSED_PROVIDER, Math.max(geo.getUpdateInterval(), 0) * 1000L, 0, m_Listener, m_Context.getMainLooper());
        } catch (SecurityException e) {
            Logger.error(LOG_TAG, "no permission to request updates: " + e);
        } catch (IllegalArgumentException e) {
            Logger.error(LOG_TAG, "fused provider not available: " + e);
        }
    }
}
