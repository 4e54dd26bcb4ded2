package pl.belnozo.mobience.sdk.geolocation;

import android.telephony.gsm.GsmCellLocation;

/**
 * Gets the GSM cell each time the phone moves to another one.
 */
public interface IGsmCellLocationListener {
    /**
     * Called through GeoPhoneStateListener, which passes only GSM cells.
     */
    void onGsmCellLocationChanged(GsmCellLocation location);
}
