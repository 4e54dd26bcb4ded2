package pl.belnozo.mobience.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cz.galrirex.telemagazyn.MainActivity;
import stubserver.StubServer;

/** The stand-in server on loopback, the app's start, and waiting for the SDK's background work. */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the stand-in server (guide and SDK) and points the app and the SDK at it. */
    static StubServer startServer(int port) throws IOException {
        StubServer server = StubServer.start(port);
        pointAt(server.port());
        return server;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static void pointAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + port + "/").commit();
        AppContext.getAppSafePreferences().putString("sdk_server_url", "http://127.0.0.1:" + port + "/sdk/");
    }

    /** The app's start (MainActivity), and the SDK's service that it starts, run as the system runs it. */
    static ServiceController<PartnerService> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        while (!PartnerService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(PartnerService.class, start).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
