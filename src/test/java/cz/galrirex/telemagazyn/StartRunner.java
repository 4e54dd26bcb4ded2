package cz.galrirex.telemagazyn;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import pl.belnozo.mobience.sdk.AppContext;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (not a test): starts the stand-in server on loopback, points the app at it, opens the
 * launcher activity (and after it -Dstart.target=ActivityName, with -Dstart.action=... and -Dstart.extras=k=v;k=int:5) in
 * Robolectric, lets its work finish and prints what each screen shows, row by row. Activities that the screen
 * starts are opened and printed in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        try {
            // The SDK reads its server address from its own preferences, so it is pointed at the
            // same local server under the "sdk/" path.
            AppContext.getAppSafePreferences().putString("sdk_server_url", server.baseUrl() + "sdk/");
            String target = System.getProperty("start.target", "MainActivity");
            // A name without a dot is taken as a class in the app package, e.g. "ActivitySearch"
            // becomes "cz.galrirex.telemagazyn.ActivitySearch".
            Class<?> cls = Class.forName(target.contains(".") ? target : "cz.galrirex.telemagazyn." + target);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            String action = System.getProperty("start.action", "");
            if (!action.isEmpty()) intent.setAction(action);
            String extras = System.getProperty("start.extras", "");
            if (cls != MainActivity.class) { // the app's start runs first, as on a device
                Robolectric.buildActivity(MainActivity.class).setup();
                settle();
            }
            // "a=x;n=int:5" gives a string extra a="x" and an int extra n=5. Entries with no '='
            // or an empty key are skipped, so an empty property adds nothing. "int:" followed by a
            // non-number throws.
            for (String kv : extras.split(";")) {
                int eq = kv.indexOf('=');
                String value = kv.substring(eq + 1);
                if (eq > 0 && value.startsWith("int:")) intent.putExtra(kv.substring(0, eq), Integer.parseInt(value.substring(4)));
                else if (eq > 0) intent.putExtra(kv.substring(0, eq), value);
            }
            // Follows at most four screens in a row and stops when a screen starts none.
            for (int i = 0; intent != null && i < 4; i++) {
                @SuppressWarnings("unchecked")
                Activity act = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName()), intent).setup().get();
                settle();
                System.out.println("=== " + act.getClass().getSimpleName());
                for (String row : rows(act.getWindow().getDecorView())) System.out.println(row);
                intent = shadowOf(act).getNextStartedActivity();
                // Intents without a component cannot be built as activities here, so they are only
                // printed.
                while (intent != null && intent.getComponent() == null) {
                    System.out.println("--> " + intent);
                    intent = shadowOf(act).getNextStartedActivity();
                }
            }
        } finally {
            // Stops the server even when a screen throws.
            server.stop();
        }
    }

    /** Starts the stand-in server on a free loopback port and points the app's server setting at it. */
    static StubServer startServer() throws java.io.IOException {
        // Port 0 lets the system pick a free port.
        StubServer server = StubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", server.baseUrl()).commit();
        return server;
    }

    /** Runs the main looper until background work stops posting to it (at most 10 s). */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Waits for five quiet checks in a row (about half a second) or gives up after 10 s. The
        // sleep gives background threads time to post.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            // Read before idling, because idling empties the queue.
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            ShadowLooper.idleMainLooper();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    /** The visible texts of a view tree, grouped into rows by their position on screen. */
    static List<String> rows(View root) {
        // Keyed by the y coordinate, so rows print top to bottom. Within a row, texts follow tree
        // order, not x order.
        TreeMap<Integer, List<String>> rows = new TreeMap<>();
        collect(root, rows);
        List<String> out = new ArrayList<>();
        for (List<String> row : rows.values()) out.add(String.join(" | ", row));
        return out;
    }

    private static void collect(View v, TreeMap<Integer, List<String>> rows) {
        // A hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                int[] xy = new int[2];
                v.getLocationOnScreen(xy);
                // Line breaks are flattened so each row prints as one line.
                rows.computeIfAbsent(xy[1], k -> new ArrayList<>()).add(t.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), rows);
        }
    }
}
