package pl.belnozo.mobience.sdk.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * This class represents geolocation without Google Play Services available.
 * It works on all Android versions, reporting back all information it is able
 * to deliver, and listening for updates when they are available.
 */
final class GeolocationBasicImpl implements IGeolocationImpl {

    @Override
    protected final void finalize() throws Throwable {
        try {
            // The rescheduling timer is cancelled first so its task cannot add listeners again
            // after they are removed.
            if (m_CheckTimer != null) {
                m_CheckTimer.cancel();
            }
            removeListeners();
        }
        finally {
            super.finalize();
        }
    }

    private final static String LOG_TAG = "GeolocationBasicImpl";

    // Context of each application (used to retrieve system service)
    private Context m_Context;

    /**
     * The parent is held weakly; once it is collected, updateProviders does nothing.
     */
    private WeakReference<Geolocation> m_GeoRef;

    // Access to m_LocationManager is synchronized via this
    private LocationManager m_LocationManager = null;

    // Constructor
    public GeolocationBasicImpl(Context appContext, Geolocation geolocation) {
        if (appContext == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (geolocation == null) {
            throw new IllegalArgumentException("Geolocation object cannot be null");
        }

        m_Context = appContext;
        m_GeoRef = new WeakReference<Geolocation>(geolocation);
        m_LocationManager = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Listeners

    private GeolocationListener m_PassiveListener;
    private GeolocationListener m_NetworkListener;
    private GeolocationListener m_GpsListener;
    private boolean m_bStarted = false;

    private long m_nNetworkProviderRegisterTime;
    /**
     * At accuracy 6 with no previous fix, GPS is held off for this many seconds after the network
     * provider is registered.
     */
    private static final int MAX_WAIT_FOR_NETWORK_FIX = 1 * 60; // 1 minute (in seconds)

    private void removeListeners() {
        synchronized (this) {
            if (m_PassiveListener != null) {
                m_LocationManager.removeUpdates(m_PassiveListener);
                m_PassiveListener = null;
            }
            if (m_NetworkListener != null) {
                m_LocationManager.removeUpdates(m_NetworkListener);
                m_NetworkListener = null;
            }
            if (m_GpsListener != null) {
                m_LocationManager.removeUpdates(m_GpsListener);
                m_GpsListener = null;
            }
        }
    }

    // Current location fix

    @Override
    public final Location getLastKnownLocation() {
        synchronized (this) {
            Location best = null;
            // Check all available providers
            List<String> providers = m_LocationManager.getAllProviders();
            // A provider that throws SecurityException yields null, which never beats the current
            // best, so it is skipped.
            for (String prov: providers) {
                Location loc = null;
                try {
                    // Get last known location as reported by provider
                    loc = m_LocationManager.getLastKnownLocation(prov);
                } catch (SecurityException e) {
                    Logger.error(LOG_TAG, "GeolocationBasicImpl.getLastKnownLocation security exception: " + e.toString());
                }
                // Check if new fix is better than best fix
                if (Geolocation.isBetterLocation(loc, best)) {
                    best = loc;
                }
            }
            // Return best location
            return best;
        }
    }

    // Reaction to requesting update
    @Override
    public final void requestLocationUpdate() {
        // A requested update re-registers every needed provider with one-shot listeners, even ones
        // already active.
        updateProviders(false, true);
    }

    // Basic reaction to Geolocation settings reported back

    // Location management

    @Override
    public final void start() {
        m_bStarted = true;
        // This should be already updating but this is a safe-check whether we didn't
        // missed something
        updateProviders();
    }
    
    @Override
    public final void stop() {
        // Clearing the flag first makes updateProviders take its early path and remove every
        // listener.
        m_bStarted = false;
        if (m_CheckTimer != null) {
            m_CheckTimer.cancel();
        }
        // If this updates listeners then we should stop all because update will
        // take appropriate actions
        updateProviders();
    }

    @Override
    public final void updateProviders() {
        updateProviders(false, false);
    }

    @Override
    public final void updatedAccuracy() {
        updateProviders();
    }

    private Timer m_CheckTimer;

    @Override
    public final void updatedInterval() {
        // Providers are recreated because the interval given to requestLocationUpdates can only be
        // changed by registering again.
        updateProviders(true, false);
    }

    @Override
    public final void updatedSmartModeEnabled() {
        // Smart mode is not used by this implementation
    }

    /**
     * The task holds the implementation weakly, so a pending timer does not keep a replaced
     * implementation alive.
     */
    private static final class WeakTimerTask extends TimerTask {
        private WeakReference<GeolocationBasicImpl> m_GeoImplRef;

        private WeakTimerTask(GeolocationBasicImpl geoImpl) {
            m_GeoImplRef = new WeakReference<GeolocationBasicImpl>(geoImpl);
        }

        @Override
        public void run() {
            GeolocationBasicImpl impl = m_GeoImplRef.get();
            if (impl != null) {
                impl.updateProviders();
            }
        }
    };

    private void scheduleUpdate(int delayTime) { // in seconds
        // Cancel previous timer
        if (m_CheckTimer != null) {
            m_CheckTimer.cancel();
        }

        // Schedule new timer that will try to update providers after
        // certain period of time
        m_CheckTimer = new Timer();
        // Only one delayed recheck is pending at a time; each call cancels the previous timer. The
        // delay is converted from seconds to milliseconds.
        m_CheckTimer.schedule(new WeakTimerTask(this), delayTime * 1000);
    }

    private void updateProviders(boolean bUpdateAnyway/* if true then it will refresh providers (recreate) */,
                                 boolean bOneShot/* if true then listeners will be oneshot ones */) {
        // Get handle to parent
        Geolocation geo = m_GeoRef.get();
        if (geo == null) {
            // Parent does not exist any longer
            return;
        }

        // The parent is locked before this object, the same order used when the parent calls into
        // this object, so the two locks cannot deadlock.
        synchronized(geo) {
            synchronized (this) {

                // If location is not supposed to be referenced - stop all
                if (!m_bStarted || (geo.m_nUpdateInterval <= 0 && !bOneShot)) {
                    removeListeners();
                    return;
                }

                // If allows passive listening - do so
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    // Update passive listener
                    if (m_PassiveListener == null || bUpdateAnyway || bOneShot) {
                        // An existing listener is unregistered and registered again rather than
                        // replaced, so its one-shot setting stays as first created.
                        if (m_PassiveListener != null) {
                            m_LocationManager.removeUpdates(m_PassiveListener);
                        }
                        else {
                            m_PassiveListener = new GeolocationListener(geo, bOneShot);
                        }
                        try {
                            m_LocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                    geo.m_nUpdateInterval * 1000, // send update maximum once per update interval
                                    0, m_PassiveListener, m_Context.getMainLooper());
                        } catch (SecurityException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl no permission to request updates from passive provider: " + e.toString());
                        } catch (IllegalArgumentException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl passive provider not available: " + e.toString());
                        }
                    }
                }

                // Get last known location
                Location last = geo.getLastKnownLocation(); // this should be already updated
                // Without a fix the elapsed time stays 0, but every branch that reads it also
                // checks for a missing fix first.
                int timeSinceUpdate = 0;
                if (last != null) {
                    // Calculate time (in seconds) that've passed since last location refresh
                    timeSinceUpdate = (int)((System.currentTimeMillis() - last.getTime()) / 1000L);
                }

                // We need network provider if the accuracy is at least 5
                boolean
                needNetwork = (geo.m_nAccuracy >= 5 || (geo.m_nAccuracy == 2 && last == null)); // if there isn't any location fix available from previous requests - use it too

                if ((geo.m_nAccuracy == 3 || geo.m_nAccuracy == 4)) {
                    // For example, an interval of 300 s and a fix 120 s old leave 180 s before the
                    // next refresh is due.
                    int remainingTime = geo.m_nUpdateInterval - timeSinceUpdate;
                    if (last == null || remainingTime <= 0) {
                        needNetwork = true;
                    }
                    else {
                        // If last update is precise - don't try to update too often
                        // (but if it isn't - provider fault in such case will solve this fast)
                        if (geo.m_nAccuracy == 3 && last.getAccuracy() > Geolocation.MEDIUM_ACCURACY /* 300 meters */) {
                            needNetwork = true;
                        }
                        else if (geo.m_nAccuracy == 4 && last.getAccuracy() > Geolocation.GOOD_ACCURACY /* 100 meters */) {
                            needNetwork = true;
                        }
                        else {
                            // The last fix is precise enough, so network is not requested now and
                            // providers are rechecked when the interval runs out.
                            scheduleUpdate(remainingTime);
                        }
                    }
                }

                if (needNetwork) {
                    // Update network listener
                    if (m_NetworkListener == null || bUpdateAnyway || bOneShot) {
                        if (m_NetworkListener != null) {
                            m_LocationManager.removeUpdates(m_NetworkListener);
                        }
                        else {
                            m_NetworkListener = new GeolocationListener(geo, bOneShot);
                        }
                        try {
                            m_LocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    geo.m_nUpdateInterval * 1000, // send update maximum once per update interval
                                    0, m_NetworkListener, m_Context.getMainLooper());
                            m_nNetworkProviderRegisterTime = System.currentTimeMillis();
                        } catch (SecurityException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl no permission to request updates from network provider: " + e.toString());
                        } catch (IllegalArgumentException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl network provider not available: " + e.toString());
                        }
                    }
                }
                else {
                    // Remove listeners when they aren't doing anything
                    if (m_NetworkListener != null && !m_NetworkListener.m_bDoNotRemove) {
                        m_LocationManager.removeUpdates(m_NetworkListener);
                        m_NetworkListener = null;
                    }
                }

                // We need GPS provider if the accuracy is 10
                // (at accuracy 6 without any location fix available from previous requests - network provider
                // is given 1 minute to acquire initial fix before GPS provider is used - power saving)
                boolean
                needGps = (geo.m_nAccuracy >= 10
                    || (geo.m_nAccuracy == 6
                        && last == null
                        && (m_NetworkListener == null
                            || (System.currentTimeMillis() - m_nNetworkProviderRegisterTime) / 1000L > MAX_WAIT_FOR_NETWORK_FIX
                           )
                       )
                );
                // While the network provider has its minute, providers are rechecked when it ends.
                if (geo.m_nAccuracy == 6 && last == null && !needGps) {
                    scheduleUpdate(MAX_WAIT_FOR_NETWORK_FIX + 1 - (int)((System.currentTimeMillis() - m_nNetworkProviderRegisterTime) / 1000L));
                }

                // Levels 7, 8 and 9 require a fix within 300, 100 and 30 metres; a worse fix
                // brings GPS in at once.
                if (geo.m_nAccuracy >= 7 && geo.m_nAccuracy <= 9) {
                    int remainingTime = geo.m_nUpdateInterval - timeSinceUpdate;
                    if (last == null || remainingTime <= 0) {
                        needGps = true;
                    }
                    else {
                        // If last update is precise - don't try to update too often
                        // (but if it isn't - provider fault in such case will solve this fast)
                        if (geo.m_nAccuracy == 7 && last.getAccuracy() > Geolocation.MEDIUM_ACCURACY /* 300 meters */) {
                            needGps = true;
                        }
                        else if (geo.m_nAccuracy == 8 && last.getAccuracy() > Geolocation.GOOD_ACCURACY /* 100 meters */) {
                            needGps = true;
                        }
                        else if (geo.m_nAccuracy == 9 && last.getAccuracy() > Geolocation.GREAT_ACCURACY /* 30 meters */) {
                            needGps = true;
                        }
                        else {
                            // This may replace a timer scheduled for network above; the remaining
                            // time is the same, so only one recheck is needed.
                            scheduleUpdate(remainingTime);
                        }
                    }
                }

                if (needGps) {
                    // Update GPS listener
                    if (m_GpsListener == null || bUpdateAnyway || bOneShot) {
                        if (m_GpsListener != null) {
                            m_LocationManager.removeUpdates(m_GpsListener);
                        }
                        else {
                            m_GpsListener = new GeolocationListener(geo, bOneShot);
                        }
                        try {
                            m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    geo.m_nUpdateInterval * 1000, // send update maximum once per update interval
                                    0, m_GpsListener, m_Context.getMainLooper());
                        } catch (SecurityException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl no permission to request updates from GPS provider: " + e.toString());
                        } catch (IllegalArgumentException e) {
                            Logger.error(LOG_TAG, "GeolocationBasicImpl GPS provider not available: " + e.toString());
                        }
                    }
                }
                else {
                    // Remove listeners when they aren't doing anything
                    if (m_GpsListener != null && !m_GpsListener.m_bDoNotRemove) {
                        m_LocationManager.removeUpdates(m_GpsListener);
                        m_GpsListener = null;
                    }
                }
            }
        }
    }
}
