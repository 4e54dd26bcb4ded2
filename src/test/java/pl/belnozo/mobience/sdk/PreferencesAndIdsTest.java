package pl.belnozo.mobience.sdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.shared.MultiProcessSharedPreferences;
import pl.belnozo.mobience.sdk.shared.PreferenceProvider;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndIdsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobienceSDK.setAppContext(app);
    }

    @Test
    public void valuesGoThroughThePreferenceProvider() {
        MultiProcessSharedPreferences prefs = new MultiProcessSharedPreferences(app, "test_prefs");
        prefs.putString("s", "ala");
        prefs.putInt("i", 3);
        prefs.putLong("l", 1L << 40);
        prefs.putBoolean("b", true);
        prefs.putStringSet("set", new HashSet<>(Arrays.asList("x", "y")));

        try (Cursor c = app.getContentResolver().query(PreferenceProvider.buildUri("test_prefs", "s", 2), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ala", c.getString(c.getColumnIndex("value")));
        }
        assertEquals(3, prefs.getInt("i", 0));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), prefs.getStringSet("set", null));

        prefs.remove("s");
        assertEquals("none", prefs.getString("s", "none"));
        assertEquals(3, prefs.getInt("i", 0));
        prefs.clear();
        assertEquals(0, prefs.getInt("i", 0));
        assertFalse(prefs.getBoolean("b", false));
    }

    @Test
    public void randomUuidIsMadeOnceAndAidIsReadFromStore() {
        ReflectionHelpers.setStaticField(MobienceShared.class, "m_strRandomUUID", null);
        ReflectionHelpers.setStaticField(MobienceShared.class, "m_strAID", null);
        String uuid = MobienceShared.getRandomUUID();
        assertEquals(16, uuid.length());
        assertEquals(uuid, AppContext.getAppSafePreferences().getString("RandomUUID", null));
        ReflectionHelpers.setStaticField(MobienceShared.class, "m_strRandomUUID", null);
        assertEquals(uuid, MobienceShared.getRandomUUID());

        AppContext.getAppSafePreferences().putString("AIDKey", "A0123");
        assertEquals("A0123", MobienceShared.getAID());
    }
}
