package cz.galrirex.telemagazyn;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, purchase and premium screens against the stand-in server and billing. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test. It is stopped in tearDown, so tests cannot share its
        // state.
        server = StartRunner.startServer();
        // These flags are static and outlive a test in the same JVM. Without this reset, a
        // purchase left over from an earlier test would pass or fail the assertions below.
        AppClass.purchaseRequested = false;
        AppClass.purchaseFeature = null;
        AppClass.purchaseFeatureAlt = null;
        AppClass.adsDisabled = false;
    }

    @After
    public void tearDown() {
        server.stop();
        // Ownership marked with setOwnedForTest would otherwise make later tests see features as
        // already bought.
        BillingProcessor.clearOwnedForTest();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Ten-second limit. The deadline is checked only after the condition is false, so a
        // condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Results of background work reach the screen only when the main looper runs, so it is
            // idled on each poll.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static ActivityLoginOAUTH login(String email, String pass) {
        ActivityLoginOAUTH act = Robolectric.setupActivity(ActivityLoginOAUTH.class);
        // Lets anything the screen posts on start run before the fields are set, so it cannot
        // overwrite them.
        ShadowLooper.idleMainLooper();
        ((EditText) act.findViewById(R.id.input_email)).setText(email);
        ((EditText) act.findViewById(R.id.input_pass)).setText(pass);
        act.findViewById(R.id.buttonLogin).performClick();
        return act;
    }

    private static Intent next(android.app.Activity act) {
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void logIn() throws Exception {
        // an empty or malformed field is refused
        login("jan.kowalski@example.pl", "");
        // The empty-password check fires with a valid address. The toast appears at once, so there
        // is no waiting.
        assertEquals(str(R.string.please_enter_pass), ShadowToast.getTextOfLatestToast());
        login("", "haslo123");
        assertEquals(str(R.string.please_enter_mail), ShadowToast.getTextOfLatestToast());

        // wrong credentials: refused, the session stays logged out, the dialog's link opens the portal
        login("jan.kowalski@example.pl", "zle");
        // The server's refusal arrives from background work, so the dialog must be awaited.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.syncRegulaminMsg), shadowOf(dialog).getMessage().toString());
        assertFalse(AppClass.getAppSettings().isLoggedIn());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The link's intent is read from the application's shadow rather than the activity's.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Dialog shown, so the session must still be logged out.
        assertEquals("https://www.tv-portal.example/uzytkownik/logowanie/", view.getDataString());

        // right credentials: tokens from the server, the session is logged in, the screen closes
        ActivityLoginOAUTH act = login("jan.kowalski@example.pl", "haslo123");
        // The screen finishes only after the server's tokens are stored.
        waitFor(act::isFinishing);
        AppSettings session = AppClass.getAppSettings();
        assertTrue(session.isLoggedIn());
        assertNotNull(session.refreshToken);
        assertTrue(AppClass.loginStateChanged);
        assertEquals("jan.kowalski@example.pl", AppClass.dataStore.getConfigString(0, act));
        // A fresh AppSettings reads the saved state, so this proves the login was persisted and
        // not only held in memory.
        assertTrue("stored", new AppSettings(false, act).isLoggedIn());

        // the next visit offers logout, which clears the session; the fields come back filled in
        act = Robolectric.setupActivity(ActivityLoginOAUTH.class);
        // Effectively final copy for the lambda, because act is reassigned.
        final ActivityLoginOAUTH shown = act;
        // The saved password is filled in by work the screen starts on creation, so it is polled.
        waitFor(() -> ((EditText) shown.findViewById(R.id.input_pass)).getText().toString().equals("haslo123"));
        TextView button = (TextView) act.findViewById(R.id.buttonLogin);
        assertEquals(str(R.string.syncBtLogout), button.getText().toString());
        button.performClick();
        // Logout takes effect on the click itself. It is asserted with no looper idling, both in
        // memory and in the saved settings.
        assertFalse(session.isLoggedIn());
        assertNull(session.accessToken);
        assertFalse(new AppSettings(false, act).isLoggedIn());
        assertEquals(str(R.string.syncBtLogin), button.getText().toString());

        // the password reminder opens its page in the register screen
        act.findViewById(R.id.buttonRemindPass).performClick();
        Intent remind = next(act);
        assertEquals(ActivityRegister.class.getName(), remind.getComponent().getClassName());
        assertEquals("https://www.tv-portal.example/uzytkownik/przypomnij-haslo/", remind.getStringExtra("url"));
        // Built from the same intent, so the page must load exactly the URL the extra carries.
        ActivityRegister page = Robolectric.buildActivity(ActivityRegister.class, remind).setup().get();
        assertEquals(remind.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Przypomnij hasło", ((TextView) page.findViewById(R.id.menutitle)).getText().toString());
    }

    @Test
    public void register() {
        ActivityRegister act = Robolectric.setupActivity(ActivityRegister.class);
        WebView web = (WebView) act.findViewById(R.id.webView);
        assertEquals("https://www.portal.example/uzytkownik/rejestracja/", shadowOf(web).getLastLoadedUrl());
    }

    private static ActivityPurchase purchase(ExtraType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPurchase.class).putExtra("kfi", type.ordinal());
        return Robolectric.buildActivity(ActivityPurchase.class, intent).setup().get();
    }

    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void purchase() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(AppClass.adsDisabled);

        // a feature the premium check grants shows as bought; a subscription shows both prices
        ActivityPurchase sync = purchase(ExtraType.Sync);
        assertEquals("Synchronizacja", text(sync, R.id.menutitle));
        // Tied to hasFeature, so this holds whether or not the premium check grants Sync.
        assertEquals(AppClass.instance.hasFeature(ExtraType.Sync), !sync.findViewById(R.id.btPurchase).isEnabled());
        // The price is formatted with a Polish decimal comma.
        assertTrue(text(sync, R.id.price2).startsWith(str(R.string.purchase_price) + " 9,99"));

        // the ad-free month: price, duration, state; buying it is asked of the billing, which refuses
        ActivityPurchase act = purchase(ExtraType.AdFreeMonth);
        assertEquals("Bez reklam", text(act, R.id.menutitle));
        assertTrue(text(act, R.id.price).startsWith(str(R.string.purchase_price) + " 9,99"));
        assertEquals(str(R.string.purchase_duration) + " miesiąc", text(act, R.id.duration));
        Button buy = (Button) act.findViewById(R.id.btPurchase);
        assertTrue(buy.isEnabled());
        // A click only records the request and closes the screen. The billing call happens when
        // the main screen resumes.
        buy.performClick();
        assertTrue(act.isFinishing());
        assertTrue(AppClass.purchaseRequested);
        assertEquals(ExtraType.AdFreeMonth, AppClass.purchaseFeature);
        // Resuming the main screen hands the pending request to billing. Billing refuses, which
        // clears the flag and shows purchase_failed.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(AppClass.purchaseRequested);
        assertEquals(str(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppClass.instance.hasFeature(ExtraType.AdFreeMonth));
        assertFalse(AppClass.adsDisabled);

        // owned (marked by this test): shown as bought, and the ads go off
        BillingProcessor.setOwnedForTest("tlm_adfree_month", true);
        assertFalse(purchase(ExtraType.AdFreeMonth).findViewById(R.id.btPurchase).isEnabled());
        main.pause().resume();
        assertTrue(AppClass.adsDisabled);

        // the main screen's navigation opens login, registration and this screen
        MainActivity m = main.get();
        android.widget.ListView nav = (android.widget.ListView) m.findViewById(R.id.nav_list);
        Class<?>[] screens = { ActivityLoginOAUTH.class, ActivityRegister.class, ActivityPurchase.class };
        for (Class<?> screen : screens) {
            // Positions come from NAV_SCREENS, so reordering the navigation keeps this loop valid.
            int pos = java.util.Arrays.asList(MainActivity.NAV_SCREENS).indexOf(screen);
            nav.performItemClick(nav.getAdapter().getView(pos, null, nav), pos, pos);
            assertEquals(screen.getName(), next(m).getComponent().getClassName());
        }
    }

    @Test
    public void premium() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityPPremium act = Robolectric.setupActivity(ActivityPPremium.class);
        assertTrue(text(act, R.id.price).startsWith(str(R.string.purchase_price) + " 9,99"));
        assertTrue(text(act, R.id.price2).startsWith(str(R.string.purchase_price) + " 9,99"));
        // The year purchase button is enabled exactly when premium is not held.
        assertEquals(!AppClass.instance.hasPremium(), act.findViewById(R.id.btPurchase2).isEnabled());

        act.findViewById(R.id.btPurchase2).performClick();
        assertEquals(ExtraType.PremiumYear, AppClass.purchaseFeature);
        // Buying from this screen returns to the main screen with ACTION_MAIN, where the pending
        // request is then handled.
        Intent opened = next(act);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertTrue(act.isFinishing());

        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(AppClass.purchaseRequested);
        assertEquals(str(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
    }
}
