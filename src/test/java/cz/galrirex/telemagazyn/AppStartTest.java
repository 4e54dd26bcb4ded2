package cz.galrirex.telemagazyn;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import cz.galrirex.telemagazyn.model.Emise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until background tasks have posted their results. */
    static void settle(long millis) throws InterruptedException {
        // Runs for the full time even if the work is done early. The final idle delivers anything
        // posted at the very end.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartsAndShowsTheMainScreen() {
        assertSame(app, AppClass.instance);
        assertTrue(AppClass.isDatabaseOpen());
        assertTrue(AppClass.instance.checkDatabase());
        assertNotNull(AppClass.appState);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("Alarmy"));
        // commit() writes synchronously, so onCreate below reads the value 2 that was just saved.
        app.getSharedPreferences("nm", Context.MODE_PRIVATE).edit().putInt("nm", 2).commit();
        AppClass.instance.onCreate();
        assertEquals(2, AppClass.nightMode);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.nav_program), ((TextView) main.findViewById(R.id.menutitle)).getText().toString());
        assertNotNull(AppClass.instance.bpBilling);
    }

    @Test
    public void backgroundTaskResultReachesTheScreenAndErrorsReachOnError() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // Separate ids, 7001 and 7002, so both tasks run, and a failure in one cannot mask the
        // result of the other.
        AppClass.runBackgroundTask(main, 7001, new LoadCallback() {
            String text;
            // load runs off the main thread. Its result is handed to the screen only in onLoaded.
            @Override public void load() { text = "Wynik " + Thread.currentThread().getName().length(); }
            @Override public void onLoaded() { main.setMenuTitle(text); }
        });
        AppClass.runBackgroundTask(main, 7002, new LoadCallback() {
            @Override public void load() throws Exception { throw new java.io.IOException("brak sieci"); }
            @Override public void onError(Throwable t) { error.set(t); }
        });
        settle(500);
        assertTrue(((TextView) main.findViewById(R.id.menutitle)).getText().toString().startsWith("Wynik "));
        assertEquals("brak sieci", error.get().getMessage());
        // The work indicator is hidden once both tasks have ended, including the one that failed.
        assertEquals(View.GONE, main.findViewById(R.id.work_indicator).getVisibility());
    }

    @Test
    public void dueReminderNotifiesAndItsTapOpensTheProgrammeAndDropsIt() throws Exception {
        long now = System.currentTimeMillis();
        Database db = AppClass.getDatabase();
        // A channel, broadcast and emission starting in 5 minutes (300000 ms) and ending in 30
        // (1800000 ms). The reminder time is 40 s in the past, so it is already due when
        // scheduled.
        db.execSql("insert into Channels (remoteId, name) values (?, ?)", "1", "TVP 1");
        db.execSql("insert into Broadcasts values (?, ?, ?, ?)", "b1", "Wiadomości", "g1", "");
        db.execSql("insert into Emissions (emissionId, startTime, endTime, channelId, broadcastId) values (?, ?, ?, ?, ?)",
                "e1", String.valueOf(now + 300000), String.valueOf(now + 1800000), "1", "b1");
        db.execSql("insert into Alarms (emissionId, title, channelName, startTime, alarmTime) values (?, ?, ?, ?, ?)",
                "e1", "Wiadomości", "TVP 1", String.valueOf(now + 300000), String.valueOf(now - 40000));
        new Alarm().scheduleAlarm(app, db.getAlarms(true));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Fires the scheduled intent directly, without waiting for the alarm's time.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Wiadomości", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alarmy", n.getChannelId());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("tlm2.SHOW_PROGRAMME", tap.getAction());
        // Clearing it lets the tap open the programme page, and not be skipped as already opened.
        AppClass.openedPrograms.clear(); // earlier tests in this JVM may have opened it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityBroadcastPage.class.getName(), opened.getComponent().getClassName());
        assertEquals("e1", ((Emise) opened.getParcelableExtra("ed")).emissionId);
        // Opening the programme through the notification deletes its reminder.
        assertTrue(db.getAlarms(false).isEmpty());

        ActivityBroadcastPage page = Robolectric.buildActivity(ActivityBroadcastPage.class, opened).setup().get();
        settle(300);
        // The page fills from background work, so it is settled before its rows are read.
        assertTrue(StartRunner.rows(page.getWindow().getDecorView()).toString().contains("Wiadomości"));
    }

    @Test
    public void nightModeIsSavedAndReadBack() {
        // Mode 2 is the dark theme and mode 1 the light one, and each is persisted under "nm".
        AppClass.setNightMode(app, 2);
        assertTrue(MainActivity.isDarkTheme());
        assertEquals(2, app.getSharedPreferences("nm", Context.MODE_PRIVATE).getInt("nm", -1));
        AppClass.setNightMode(app, 1);
        assertFalse(MainActivity.isDarkTheme());
        assertEquals(1, app.getSharedPreferences("nm", Context.MODE_PRIVATE).getInt("nm", -1));
    }

    @Test
    public void navigationFooterRowsShowTheirNamesAndSwitchNightMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup footer = (ViewGroup) main.findViewById(R.id.nav_footer);
        // Three rows, one for each NIGHT_MODE_NAMES entry.
        assertEquals(3, footer.getChildCount());
        String rows = StartRunner.rows(footer).toString();
        for (int name : MainActivity.NIGHT_MODE_NAMES) {
            assertTrue(rows, rows.contains(app.getString(name)));
        }
        // The third row (index 2) selects night mode 2.
        footer.getChildAt(2).performClick();
        assertEquals(2, AppClass.nightMode);
    }
}
