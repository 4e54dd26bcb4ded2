package pl.belnozo.mobience.sdk.geolocation;

import android.location.Location;
import android.telephony.gsm.GsmCellLocation;

/**
 * Location services of the SDK: settings, start and stop, listeners and the current fix.
 */
public interface IGeolocation {

    /** 1 (coarse, cheap) to 10 (GPS). */
    byte getDesiredAccuracy();

    /** Seconds between updates. */
    int getUpdateInterval();

    boolean getSmartModeEnabled();

    /**
     * Same 1 to 10 scale as getDesiredAccuracy().
     */
    void setDesiredAccuracy(byte value);

    /**
     * Seconds; GeolocationGoogleImpl treats values below 0 as 0.
     */
    void setUpdateInterval(int seconds);

    void setSmartModeEnabled(boolean smart);

    void startLocation();

    void stopLocation();

    void registerGsmCellLocationListener(IGsmCellLocationListener listener);

    void unregisterGsmCellLocationListener(IGsmCellLocationListener listener);

    void registerLocationListener(ILocationListener listener);

    void unregisterLocationListener(ILocationListener listener);

    GsmCellLocation getGsmCellLocation();

    void requestLocationUpdate();

    /**
     * GeolocationGoogleImpl returns null when there is no fix, no permission or no fused provider.
     */
    Location getLastKnownLocation();
}
