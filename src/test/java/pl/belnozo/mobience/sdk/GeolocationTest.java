package pl.belnozo.mobience.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import pl.belnozo.mobience.sdk.geolocation.Geolocation;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {

    private static Location fix(float accuracy, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.23);
        location.setLongitude(21.01);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void basicImplementationDeliversBetterFixesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Geolocation geo = new Geolocation(app);
        List<Location> delivered = new ArrayList<>();
        geo.registerLocationListener(delivered::add);
        geo.startLocation();
        // no Play services: the framework's providers, not the fused one
        assertFalse(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(locations.getLocationUpdateListeners("fused").isEmpty());

        long now = System.currentTimeMillis();
        Location good = fix(50f, now);
        locations.simulateLocation(good);
        locations.simulateLocation(fix(500f, now));                 // worse at the same time
        locations.simulateLocation(fix(10f, now - 2 * 3600 * 1000)); // older than an hour
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertEquals(good.getAccuracy(), delivered.get(0).getAccuracy(), 0f);

        geo.stopLocation();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withoutANetworkFixWithinAMinuteGpsIsStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Geolocation geo = new Geolocation(app);
        geo.setDesiredAccuracy((byte) 6);
        geo.startLocation();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // the network provider has its minute; no fix comes
        for (long end = System.currentTimeMillis() + 75000; System.currentTimeMillis() < end
                && locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); ) {
            Thread.sleep(500);
        }
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        geo.stopLocation();
    }
}
