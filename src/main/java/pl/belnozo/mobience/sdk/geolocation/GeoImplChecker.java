package pl.belnozo.mobience.sdk.geolocation;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Periodically lets the Geolocation re-check which implementation fits. Holds it weakly so that
 * the timer does not keep it alive; once it is gone the task cancels itself.
 */
final class GeoImplChecker extends TimerTask {

    private final WeakReference<Geolocation> m_GeoRef;

    GeoImplChecker(Geolocation geo) {
        m_GeoRef = new WeakReference<Geolocation>(geo);
    }

    @Override
    public void run() {
        Geolocation geo = m_GeoRef.get();
        if (geo == null) {
            // cancel() stops only this task, not the Timer that runs it.
            cancel();
            return;
        }
        geo.checkImpl();
    }
}
