package pl.belnozo.mobience.sdk.geolocation;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashSet;
import java.util.Timer;

import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * The Geolocation class is the abstraction of system's location manager
 * and allows gathering information about geographical localization.
 * <p>
 * When Google Play Services is available then this class will be a wrapper for
 * GeolocationGoogleImpl, if it's not then basic system's location capabilities
 * will be used (GeolocationBasicImpl). Decision which version to use takes place
 * in checkImpl() method.
 */
public final class Geolocation implements IGeolocation {

    final static int GREAT_ACCURACY = 30;
    final static int GOOD_ACCURACY = 100;
    final static int MEDIUM_ACCURACY = 300;

    private final static String LOG_TAG = "Geolocation";

    // Maximum permitted speed used to check whether new location is better
    // than old one. With this speed (20 m/s = 72 km/h = 44.7 mph) we should
    // be able to travel 1 kilometer in under 1 minute.
    private static final float TRAVEL_SPEED = 20f;

    // If last known location is older than value specified below it's
    // considered as "too old" and won't be used in checking whether new location
    // is better than it (isBetterLocation method).
    private static final int MAXIMUM_LOCATION_VALIDITY = 3600; // 1 hour (in seconds)

    // The implementation of main work in geolocations
    private IGeolocationImpl m_GeoImpl;

    // Context of each application (needed to get system service)
    private Context m_Context;

    // Constructor
    public Geolocation(Context appContext) {
        if (appContext == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // The context is kept for the object's whole life because every implementation created by
        // checkImpl and the main-looper handler are built from it.
        m_Context = appContext;
        m_TelephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

        // perform initial implementation check (Google vs Basic)
        checkImpl();

        // schedule periodical implementation checks, every 5 minutes
        GeoImplChecker checker = new GeoImplChecker(this);
        m_CheckTimer = new Timer();
        // The first check runs 5 minutes after construction and repeats every 5 minutes; the delay
        // and period are in milliseconds (300 * 1000 = 300000).
        m_CheckTimer.scheduleAtFixedRate(checker, 300L * 1000L, 300L * 1000L);
    }

    private Timer m_CheckTimer;

    // Deallocation of resources
    @Override
    protected final void finalize() throws Throwable {
        Logger.debug(LOG_TAG, "Geolocation.finalize()");
        try {
            if (m_GeoPhoneStateListener != null) {
                // The phone state listener is unregistered first so that no cell callbacks reach
                // this object while the timer and implementation are being shut down.
                m_TelephonyManager.listen(m_GeoPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (m_CheckTimer != null) {
                m_CheckTimer.cancel();
            }
            if (m_GeoImpl != null) {
                m_GeoImpl.stop();
            }
        }
        finally {
            super.finalize();
        }
    }

    // Access to the m_GeoImpl reference should be synchronized via this

    final void checkImpl() {
        // A non-forced check picks the Google implementation when Play Services reports SUCCESS
        // and falls back to the basic one otherwise.
        this.checkImpl(false);
    }

    // Cached best location (according to its precision and age)
    Location m_LastBestLocation;

    // Settings
    byte m_nAccuracy = 5; // from 1 to 10
    int m_nUpdateInterval = 300; // 5 minutes
    boolean m_bSmartMode = false;

    private boolean m_bStartedLocation = false;

    @Override
    public final byte getDesiredAccuracy() {
        return m_nAccuracy;
    }

    @Override
    public final int getUpdateInterval() {
        return m_nUpdateInterval;
    }

    @Override
    public final boolean getSmartModeEnabled() {
        return m_bSmartMode;
    }

    @Override
    public final void setDesiredAccuracy(byte value) {
        // Accuracy is clamped to the range 1 to 10; for example 0 or -3 becomes 1 and 15 becomes
        // 10.
        if (value <= 0) {
            value = 1;
        }
        else if (value > 10) {
            value = 10;
        }
        synchronized (this) {
            // Setting the value already in use returns early, so the implementation is not asked
            // to rebuild its providers for nothing.
            if (m_nAccuracy == value) {
                return;
            }
            m_nAccuracy = value;
            if (m_GeoImpl != null) {
                m_GeoImpl.updatedAccuracy();
            }
        }
    }

    @Override
    public final void setUpdateInterval(int intTime) {
        synchronized (this) {
            // The interval is stored in seconds without clamping; the basic implementation treats
            // zero or a negative value as a request to stop continuous updates.
            if (m_nUpdateInterval == intTime) {
                return;
            }
            m_nUpdateInterval = intTime;
            if (m_GeoImpl != null) {
                m_GeoImpl.updatedInterval();
            }
        }
    }

    @Override
    public final void setSmartModeEnabled(boolean bSmart) {
        synchronized (this) {
            if (m_bSmartMode == bSmart) {
                return;
            }
            m_bSmartMode = bSmart;
            if (m_GeoImpl != null) {
                m_GeoImpl.updatedSmartModeEnabled();
            }
        }
    }

    /**
     * Function which allows checking whether new location is "better" than its
     * predecessor (the old one). This can be used as a preemption of choosing
     * wrong location instead of good one.
     *
     * @param location The new location that you want to evaluate
     * @param currentBest The best location determined so far
     * @return The boolean result of the performed check
     */
    public static boolean isBetterLocation(Location location, Location currentBest) {
        if (location == null) {
            // No new location is never better
            return false;
        }

        if (currentBest == null) {
            // A new location is always better than no location
            return true;
        }

        if (location == currentBest) {
            // Don't bother if it's the same
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBest.getTime();

        if (location.hasAccuracy() && currentBest.hasAccuracy()) {
            // Use more values to get more accurate check
            float allowedError = (timeDelta / 1000 * TRAVEL_SPEED); // just extrapolate
            // Accuracy is a radius in metres, so a smaller value is more precise; a newer fix may
            // be up to allowedError metres worse and still count as better.
            return (location.getAccuracy() < currentBest.getAccuracy() + allowedError);
        }

        // If we don't know how much precise both locations are then rely only
        // on their time (and choose the newer one)
        return (timeDelta > 0L);
    }

    /**
     * Allows checking whether provided location is too old to use.
     *
     * @param location The location that you intend to check
     * @return The boolean result of the performed check
     */
    public static boolean isLocationTooOld(Location location) {
        if (location == null) {
            // Null is neither too old nor too fresh
            return false;
        }

        long ageMs = System.currentTimeMillis() - location.getTime();
        // The limit is 3600 * 1000 = 3600000 ms; a fix stamped in the future has a negative age
        // and is never too old.
        return (ageMs > (1000L * MAXIMUM_LOCATION_VALIDITY)); // ms
    }

    private GeoPhoneStateListener m_GeoPhoneStateListener;
    private TelephonyManager m_TelephonyManager;

    final void onLocationChanged(Location location) {
        Logger.debug(LOG_TAG, "onLocationChanged: " + location.toString());

        // Check if location is better than previous best location
        synchronized (this) {
            // The best-location check runs under the lock on this so the choice and the provider
            // update stay consistent with concurrent setters and implementation swaps.
            if (!updateBestLocation(location)) {
                return;
            }
        }

        // If gets better, notify all listeners
        HashSet<ILocationListener> listeners;
        synchronized (m_LocationListeners) {
            // Listeners are called on a copy taken under the set's lock, so a callback may
            // register or unregister listeners without a ConcurrentModificationException and
            // without holding the lock.
            listeners = (HashSet<ILocationListener>)m_LocationListeners.clone();
        }
        for (ILocationListener listener: listeners) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Checks whether provided location is better than the one which was considered
     * as "current best" until now. If gets better, replaces location which was
     * considered before with the new, "better" one, and if changes - we have to
     * let underlying implementation know.
     *
     * @param location The new location that you want to evaluate
     * @return True if new location is better and has been set, false otherwise
     */
    private boolean updateBestLocation(Location location) {
        synchronized (this) {
            Location prev = m_LastBestLocation;

            // Check if current best location is too old
            if (isLocationTooOld(m_LastBestLocation)) {
                m_LastBestLocation = null;
            }

            // Check if new location is too old
            if (isLocationTooOld(location)) {
                // A stale new fix is turned into null, which isBetterLocation always rejects.
                location = null;
            }

            // Check if new location is better
            if (isBetterLocation(location, m_LastBestLocation)) {
                m_LastBestLocation = location;
            }

            // Check if it changed
            if (prev != m_LastBestLocation) {
                // If changed
                if (m_GeoImpl != null) {
                    // Providers are reconsidered on every change, since the basic implementation
                    // decides which ones to keep from the age and accuracy of the best fix.
                    m_GeoImpl.updateProviders();
                }
                // m_LastBestLocation is now the new location and can be broadcast; a best that was
                // only cleared (expired, with the new fix rejected) is not.
                return m_LastBestLocation != null;
            }

            return false;
        }
    }

    // Non-strategy functionality

    @Override
    public final void startLocation() {
        synchronized (this) {
            // The started flag is kept here so an implementation created later by checkImpl is
            // started too.
            m_bStartedLocation = true;
            if (m_GeoImpl != null) {
                m_GeoImpl.start();
            }
        }
    }
    @Override
    public final void stopLocation() {
        synchronized (this) {
            m_bStartedLocation = false;
            if (m_GeoImpl != null) {
                m_GeoImpl.stop();
            }
        }
    }

    // Listeners

    @Override
    public final void registerGsmCellLocationListener(IGsmCellLocationListener listener) {
        synchronized (m_GsmCellLocationListeners) {
            m_GsmCellLocationListeners.add(listener);
        }

        // The telephony registration is changed on the main looper, so add and remove requests are
        // applied in the order they were posted.
        postUpdateGsmListener();
    }

    @Override
    public final void unregisterGsmCellLocationListener(IGsmCellLocationListener listener) {
        synchronized (m_GsmCellLocationListeners) {
            m_GsmCellLocationListeners.remove(listener);
        }

        postUpdateGsmListener();
    }

    private void postUpdateGsmListener() {
        Handler handler = new Handler(m_Context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                doUpdateGsmListener();
            }
        });
    }

    private void doUpdateGsmListener() { // called from main thread
        synchronized (m_GsmCellLocationListeners) {
            // Remove old listener when there's no listeners
            if (m_GsmCellLocationListeners.isEmpty() && m_GeoPhoneStateListener != null) {
                synchronized(m_TelephonyManager) {
                    m_TelephonyManager.listen(m_GeoPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                m_GeoPhoneStateListener = null;
            }
            // Create new listener when there's previously no listeners
            else if (!m_GsmCellLocationListeners.isEmpty() && m_GeoPhoneStateListener == null) {
                m_GeoPhoneStateListener = new GeoPhoneStateListener(this);
                try {
                    synchronized(m_TelephonyManager) {
                        m_TelephonyManager.listen(m_GeoPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                    }
                }
                catch (SecurityException e) {
                    // Without the permission the listener object stays assigned, so later calls do
                    // not retry registration until all cell listeners are removed.
                    Logger.warning(LOG_TAG, "Geolocation - no permission to listen for cell location (" + e.toString() + ")");
                }
            }
        }
    }

    @Override
    public final void registerLocationListener(ILocationListener listener) {
        synchronized (m_LocationListeners) {
            m_LocationListeners.add(listener);
        }
    }

    @Override
    public final void unregisterLocationListener(ILocationListener listener) {
        synchronized (m_LocationListeners) {
            m_LocationListeners.remove(listener);
        }
    }

    // Current GSM cell location
    @Override
    public final GsmCellLocation getGsmCellLocation() {
        try {
            synchronized (m_TelephonyManager) {
                if (m_TelephonyManager == null) {
                    return null;
                }
                CellLocation cell = m_TelephonyManager.getCellLocation();
                // Null is returned both when no cell is known and when the cell is not GSM, for
                // example on a CDMA network.
                if (!(cell instanceof GsmCellLocation)) {
                    return null;
                }
                return (GsmCellLocation)cell;
            }
        }
        catch (SecurityException e) {
            Logger.error(LOG_TAG, "Geolocation.getGsmCellLocation security exception: " + e.toString());
        }
        return null;
    }

    @Override
    public final void requestLocationUpdate() {
        synchronized (this) {
            if (m_GeoImpl != null) {
                m_GeoImpl.requestLocationUpdate();
            }
        }
    }

    @Override
    public final Location getLastKnownLocation() {
        synchronized (this) {
            if (m_GeoImpl == null) {
                return null;
            }
            // The implementation's last fix goes through the same age and accuracy checks, so the
            // result is the cached best, which may be older than what the system reports.
            updateBestLocation(m_GeoImpl.getLastKnownLocation());
            return m_LastBestLocation;
        }
    }

    HashSet<IGsmCellLocationListener> m_GsmCellLocationListeners = new HashSet<IGsmCellLocationListener>();
    HashSet<ILocationListener> m_LocationListeners = new HashSet<ILocationListener>();

    final void checkImpl(boolean bForce) {
        synchronized (this) {
            try {
                // A forced check always selects the basic implementation, regardless of Play
                // Services.
                if (bForce || GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context) != ConnectionResult.SUCCESS) {
                    checkImplWithoutGooglePlayService();
                } else {
                    // The implementation is replaced only when its type changes, so periodic
                    // checks keep the running instance and its listeners.
                    if (!(m_GeoImpl instanceof GeolocationGoogleImpl)) {
                        if (m_GeoImpl != null) {
                            m_GeoImpl.stop();
                        }
                        Logger.debug(LOG_TAG, "Google Play Services are available");
                        m_GeoImpl = new GeolocationGoogleImpl(m_Context, this);
                        if (m_bStartedLocation) {
                            m_GeoImpl.start();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warning("GooglePlayServices is not included in host Application!");
                checkImplWithoutGooglePlayService();
            }catch ( Throwable e) {
                Logger.warning("GooglePlayServices is not included in host Application!");
                checkImplWithoutGooglePlayService();
            }
        }
    }

    private void checkImplWithoutGooglePlayService(){
        // The old implementation is stopped before its replacement is created, so two
        // implementations never request updates at the same time.
        if (!(m_GeoImpl instanceof GeolocationBasicImpl)) {
            if (m_GeoImpl != null) {
                m_GeoImpl.stop();
            }
            Logger.debug(LOG_TAG, "Google Play Services are NOT available");
            m_GeoImpl = new GeolocationBasicImpl(m_Context, this);
            if (m_bStartedLocation) {
                m_GeoImpl.start();
            }
        }
    }
}
