package pl.belnozo.mobience.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.belnozo.mobience.sdk.SdkTestSupport.*;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import cz.galrirex.telemagazyn.R;

import pl.belnozo.mobience.sdk.ads.AdsConfigManager;
import pl.belnozo.mobience.sdk.beacon.BeaconCollectorManager;
import pl.belnozo.mobience.sdk.datacollectors.DataCollectorsManager;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.user.UserManagement;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import stubserver.SdkHandlers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Application app;
    private StubServer server;
    private int usersBefore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobienceSDK.setAppContext(app);
        RemoteConfigManager.dispose();
        HitCollectorManager.dispose();
        DataCollectorsManager.dispose();
        UserManagement.dispose();
        usersBefore = SdkHandlers.receivedUsers().size();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static boolean received(String collector, String key, Object value) {
        for (JSONObject hit : SdkHandlers.receivedHits()) {
            JSONObject data = hit.optJSONObject(collector);
            if (data != null && String.valueOf(value).equals(data.optString(key))) {
                return true;
            }
        }
        return false;
    }

    /** The user nodes that the server received during this test. */
    private List<JSONObject> users() {
        List<JSONObject> all = SdkHandlers.receivedUsers();
        return all.subList(usersBefore, all.size());
    }

    @Test
    public void appStartCreatesTheUserOnceWithItsPartnerId() throws Exception {
        server = startServer(0);
        ServiceController<PartnerService> service = startApp();
        waitFor("user created", ErrorLogger::isUserCreated);
        assertEquals(MobienceShared.getRandomUUID(), users().get(0).getString("uuid"));
        assertEquals(417, users().get(0).getInt("partnerId"));

        // the service started again: no second user
        service.destroy();
        startApp();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, users().size());
    }

    @Test
    public void userCreationFailingAtStartIsRetried() throws Exception {
        int port = freePort();
        pointAt(port);
        startApp();
        waitFor("retry", () -> AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1) > 0);
        int delay = AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1);
        assertTrue(delay >= 5 * 60 * 1000);
        assertFalse(ErrorLogger.isUserCreated());

        server = startServer(port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        waitFor("user created", ErrorLogger::isUserCreated);
        assertEquals(1, users().size());
        assertEquals(5 * 60 * 1000, AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1));
    }

    @Test
    public void userAskedForTwiceOfflineIsCreatedOnceTheNetworkReturns() throws Exception {
        server = startServer(0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        UserManagement.createNewUser(null);
        UserManagement.createNewUser(null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).stream()
                .filter(r -> r.getClass().getName().startsWith(UserManagement.class.getName())).count());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(change);
        waitFor("user created", ErrorLogger::isUserCreated);
        assertEquals(1, users().size());
    }

    private static Location fix(double latitude, float accuracy, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(19.94);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    /** The location hits received near the latitude. */
    private static List<JSONObject> locationHits(double latitude) {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject hit : SdkHandlers.receivedHits()) {
            JSONObject data = hit.optJSONObject("location");
            if (data != null && Math.abs(data.optDouble("lat") - latitude) < 0.05) {
                hits.add(hit);
            }
        }
        hits.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts"))); // one request holds them in any order
        return hits;
    }

    @Test
    public void locationFixesBecomeHitsWithTheAppsKey() throws Exception {
        server = startServer(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ServiceController<PartnerService> service = startApp();

        long now = System.currentTimeMillis();
        double latitude = 50 + (now % 100000) / 1e6;
        // fixes at least the SDK's interval (5 min) apart, each delivered before the next comes
        Location first = fix(latitude, 40f, now - 400000), second = fix(latitude + 0.01, 40f, now);
        for (Location sent : new Location[] {fix(latitude + 0.02, 10f, now - 2 * 3600 * 1000), first, second}) {
            locations.simulateLocation(sent); // the first older than the SDK's limit
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("location hits", () -> locationHits(latitude).size() >= 2);
        List<JSONObject> hits = locationHits(latitude);
        assertEquals(2, hits.size());
        for (int i = 0; i < 2; i++) {
            Location sent = i == 0 ? first : second;
            JSONObject hit = hits.get(i);
            assertEquals(sent.getTime(), hit.getLong("ts"));
            assertTrue(hit.getBoolean("locTs"));
            assertEquals(sent.getLatitude(), hit.getJSONObject("location").getDouble("lat"), 1e-9);
            assertEquals(19.94, hit.getJSONObject("location").getDouble("lon"), 1e-9);
            assertEquals(40.0, hit.getJSONObject("location").getDouble("accuracy"), 1e-6);
            assertEquals(app.getString(R.string.mobience_api_key), hit.getString("apiKey"));
        }

        service.destroy();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void trackedEventsReachServerAndQueuedOnesGoAfterConnectivityChange() throws Exception {
        server = startServer(0);
        int port = server.port();
        HitCollectorManager.getInstance().configure(Collections.singletonMap("realtimeGemius", "hit?src=realtime"));

        String name = "ogladanie-" + System.nanoTime();
        app.sendBroadcast(new Intent(MobienceSDKReceiver.INTENT_FILTER_TRACK_EVENT).putExtra(MobienceSDKReceiver.EXTRAS_EVENT_NAME, name));
        app.sendBroadcast(new Intent("pl.belnozo.mobience.sdk.sessionReceiver").putExtra("sessionStart", 1000L).putExtra("sessionStop", 61000L));
        long installTs = System.nanoTime();
        MobienceSDKSystem.trackAppInstall(installTs, 222L);
        waitFor("hits", () -> received("event", "name", name) && received("session", "stopSession", 61000L)
                && received("appInstall", "appInstallTimestamp", installTs));

        // Server down: the hit stays queued until a connectivity change
        server.stop();
        String queued = "kolejka-" + System.nanoTime();
        app.sendBroadcast(new Intent(MobienceSDKReceiver.INTENT_FILTER_TRACK_EVENT).putExtra(MobienceSDKReceiver.EXTRAS_EVENT_NAME, queued));
        waitFor("sender to wait for a retry", () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("HitGemiusThread") && t.getState() == Thread.State.TIMED_WAITING));
        server = startServer(port);
        Thread.sleep(500);
        assertFalse(received("event", "name", queued));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("queued hit", () -> received("event", "name", queued));
    }

    @Test
    public void remoteConfigFromServerConfiguresManagers() throws Exception {
        server = startServer(0);
        assertFalse(RemoteConfigManager.isStoredConfig());
        RemoteConfigManager.getSingleton().forceLoadRemoteConfig(null);
        waitFor("config", RemoteConfigManager::isStoredConfig);

        assertEquals("hit?src=realtime", HitCollectorManager.getInstance().realtimeGemiusConfig);
        assertEquals(3600, AdsConfigManager.getInstance().frequency);
        assertEquals("keywords", AdsConfigManager.getInstance().url);
        assertEquals(600, BeaconCollectorManager.getInstance().scanInterval);
        assertTrue(DataCollectorsManager.getSingleton().isCollectorEnabled("event"));
        assertFalse(DataCollectorsManager.getSingleton().isCollectorEnabled("beacon"));
        assertEquals(417, AppContext.getAppSafePreferences().getInt("partner_id", 0));
        assertTrue(Math.abs(ConnectionHelper.getTime() - System.currentTimeMillis()) < 60000);

        // a stored config whose ads part has no keywords is still applied whole
        AppContext.getAppSafePreferences().putString("remote_config", "{\"ads\":{},\"hitCollector\":{\"realtimeGemius\":\"hit?src=other\"}}");
        RemoteConfigManager.dispose();
        RemoteConfigManager.getSingleton();
        assertEquals("hit?src=other", HitCollectorManager.getInstance().realtimeGemiusConfig);
    }
}
