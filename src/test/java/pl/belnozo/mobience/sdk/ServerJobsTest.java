package pl.belnozo.mobience.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.belnozo.mobience.sdk.SdkTestSupport.*;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobienceSDK.setAppContext(app);
        RemoteConfigManager.dispose();
        HitCollectorManager.dispose();
        DataCollectorsManager.dispose();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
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

    @Test
    public void userIsCreatedOnServerAndFailureIsRetried() throws Exception {
        int port = freePort();
        pointSdkAt(port);
        UserManagement.getSingleton().setCreating(false);
        UserManagement.createNewUser("utm_source=test");
        waitFor("retry", () -> AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1) > 0);
        int delay = AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1);
        assertTrue(delay >= 5 * 60 * 1000);
        assertFalse(ErrorLogger.isUserCreated());

        server = startServer(port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        waitFor("user created", ErrorLogger::isUserCreated);
        JSONObject user = SdkHandlers.receivedUsers().get(SdkHandlers.receivedUsers().size() - 1);
        assertEquals("utm_source=test", user.getString("referrer"));
        assertEquals(MobienceShared.getRandomUUID(), user.getString("uuid"));
        assertEquals(5 * 60 * 1000, AppContext.getAppSafePreferences2().getInt("curr_interval_create_user", -1));
    }

    @Test
    public void trackedEventsReachServerAndQueuedOnesGoAfterConnectivityChange() throws Exception {
        server = startServer(0);
        int port = server.getAddress().getPort();
        pointSdkAt(port);
        HitCollectorManager.getInstance().configure(Collections.singletonMap("realtimeGemius", "hit?src=realtime"));

        String name = "ogladanie-" + System.nanoTime();
        app.sendBroadcast(new Intent(MobienceSDKReceiver.INTENT_FILTER_TRACK_EVENT).putExtra(MobienceSDKReceiver.EXTRAS_EVENT_NAME, name));
        app.sendBroadcast(new Intent("pl.belnozo.mobience.sdk.sessionReceiver").putExtra("sessionStart", 1000L).putExtra("sessionStop", 61000L));
        long installTs = System.nanoTime();
        MobienceSDKSystem.trackAppInstall(installTs, 222L);
        waitFor("hits", () -> received("event", "name", name) && received("session", "stopSession", 61000L)
                && received("appInstall", "appInstallTimestamp", installTs));

        // Server down: the hit stays queued until a connectivity change
        server.stop(0);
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
        pointSdkAt(server.getAddress().getPort());
        assertFalse(RemoteConfigManager.isStoredConfig());
        RemoteConfigManager.getSingleton().forceLoadRemoteConfig();
        waitFor("config", RemoteConfigManager::isStoredConfig);

        assertEquals("hit?src=realtime", HitCollectorManager.getInstance().realtimeGemiusConfig);
        assertEquals(3600, AdsConfigManager.getInstance().frequency);
        assertEquals("keywords", AdsConfigManager.getInstance().url);
        assertEquals(600, BeaconCollectorManager.getInstance().scanInterval);
        assertTrue(DataCollectorsManager.getSingleton().isCollectorEnabled("event"));
        assertFalse(DataCollectorsManager.getSingleton().isCollectorEnabled("beacon"));
        assertEquals(417, AppContext.getAppSafePreferences().getInt("partner_id", 0));
        assertTrue(Math.abs(ConnectionHelper.getTime() - System.currentTimeMillis()) < 60000);
    }
}
