package pl.belnozo.mobience.sdk.geolocation;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.gsm.GsmCellLocation;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * Hands GSM cell changes to the Geolocation's cell listeners.
 */
final class GeoPhoneStateListener extends PhoneStateListener {

    private final WeakReference<Geolocation> m_GeoRef;

    GeoPhoneStateListener(Geolocation geo) {
        m_GeoRef = new WeakReference<Geolocation>(geo);
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        Geolocation geo = m_GeoRef.get();
        // Non-GSM cell locations are ignored.
        if (geo == null || !(location instanceof GsmCellLocation)) {
            return;
        }
        HashSet<IGsmCellLocationListener> listeners;
        synchronized (geo.m_GsmCellLocationListeners) {
            // Copied under the lock so that listeners are called without holding it and may
            // register or unregister from the callback.
            listeners = new HashSet<IGsmCellLocationListener>(geo.m_GsmCellLocationListeners);
        }
        for (IGsmCellLocationListener listener : listeners) {
            listener.onGsmCellLocationChanged((GsmCellLocation) location);
        }
    }
}
