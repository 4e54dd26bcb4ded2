package cz.galrirex.telemagazyn;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import cz.galrirex.telemagazyn.model.Article;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Programme;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The article pager fed from the server, and the time-zone picker with its effects. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTimeZoneTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so stopping it inside a test does not affect the others.
        server = StartRunner.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the navigation entry of that screen on the main screen. */
    private static void navigate(MainActivity main, Class<?> screen) {
        int pos = Arrays.asList(MainActivity.NAV_SCREENS).indexOf(screen);
        shadowOf((ListView) main.findViewById(R.id.nav_list)).performItemClick(pos);
        ShadowLooper.idleMainLooper();
    }

    private static View page(ActivityArticle act, int position) {
        return ((ActivityArticle.ArticlePagerAdapter) act.viewPager.getAdapter()).getPageReference(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void swipeLeft(View pager) {
        long t = SystemClock.uptimeMillis();
        int w = pager.getWidth();
        // Down at 90% of the width, then moves leftward to 10%, then up. An 80% drag is enough to
        // turn one page. The pager must already be laid out, so its width is not zero.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 50, 0));
        for (float x : new float[] { 0.85f, 0.6f, 0.3f, 0.1f })
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * x, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.1f, 50, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void articlesOpenAtTheChosenOneAndSwipeToTheNext() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        navigate(main, ActivityArticle.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] titles = shadowOf(dialog).getItems();
        assertEquals(3, titles.length);
        assertEquals("Weekend pełen sportu", titles[1].toString());
        // Picking the second title must open the pager at index 1, not at the first article.
        shadowOf(dialog).clickOnItem(1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityArticle.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityArticle> ctl = Robolectric.buildActivity(ActivityArticle.class, intent).setup();
        ActivityArticle act = ctl.get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, act.viewPager.getCurrentItem());
        assertEquals("Weekend pełen sportu", text(page(act, 1), R.id.title));
        assertTrue(text(page(act, 1), R.id.article_info).endsWith(", Jan Wierzba"));

        swipeLeft(act.viewPager);
        assertEquals(2, act.viewPager.getCurrentItem());
        final View next = page(act, 2);
        assertEquals("Komisarz Wrona wraca z nowymi odcinkami", text(next, R.id.title));
        assertEquals("Nowe śledztwa na Mazurach od poniedziałku.", text(next, R.id.article_lead));
        assertTrue(text(next, R.id.article_text).startsWith("Twórcy zapowiadają"));
        // The photo loads asynchronously after the text, so it is polled.
        waitFor(() -> ((ImageView) next.findViewById(R.id.article_photo)).getDrawable() != null);

        // recreated, the pager stays at the page shown
        act = ctl.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, act.viewPager.getCurrentItem());
        assertEquals(3, act.getArticles().size());
    }

    @Test
    public void articleOpenedByIdIsDownloadedStoredAndFailuresAreTold() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticle.class).putExtra("CAL_ID", "103");
        final ActivityArticle act = Robolectric.buildActivity(ActivityArticle.class, intent).setup().get();
        // The article arrives from the server after the screen is created, so the title is
        // awaited.
        waitFor(() -> act.getArticles().get(0).title != null);
        assertEquals("Komisarz Wrona wraca z nowymi odcinkami", text(page(act, 0), R.id.title));

        // stored: read again without the server
        server.stop();
        Article stored = AppClass.dataStore.getArticle(103);
        assertEquals("Ewa Klon", stored.author);
        assertNotNull(stored.imageUrl);

        // An id the server does not have shows article_err on the single page, and the screen
        // stays open.
        intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticle.class).putExtra("CAL_ID", "999");
        final ActivityArticle missing = Robolectric.buildActivity(ActivityArticle.class, intent).setup().get();
        waitFor(() -> text(page(missing, 0), R.id.title).length() > 0);
        assertEquals(str(R.string.article_err), text(page(missing, 0), R.id.title));

        // nothing to show: the screen closes
        assertTrue(Robolectric.buildActivity(ActivityArticle.class).setup().get().isFinishing());
    }

    @Test
    public void pickedTimeZoneIsSavedAndShapesGuideAndReminders() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView guide = (ListView) main.findViewById(R.id.channel_list);
        waitFor(() -> guide.getChildCount() > 0 && text(guide.getChildAt(0), R.id.now).length() > 0);

        navigate(main, ActivityTZPick.class);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityTZPick pick = Robolectric.buildActivity(ActivityTZPick.class, intent).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.content_list_view);
        ListAdapter all = list.getAdapter();
        // Entry 0 is the automatic choice and has no zone. Real zones start at index 1.
        assertEquals("Ustaw automatycznie", ((ActivityTZPick.ZoneOption) all.getItem(0)).title);
        assertEquals("Europe/Lisbon", ((ActivityTZPick.ZoneOption) all.getItem(1)).zone.getID());
        assertEquals("Europe/Prague", ((ActivityTZPick.ZoneOption) all.getItem(2)).zone.getID());
        assertEquals("Europe/Helsinki", ((ActivityTZPick.ZoneOption) all.getItem(3)).zone.getID());
        int count = all.getCount();
        for (int i = 1; i < count; i++)
            assertFalse(((ActivityTZPick.ZoneOption) all.getItem(i)).zone.getID().startsWith("UTC"));

        // a search narrows the list to the zones whose name starts so
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        // Search word: the first word of Tokyo's long display name, which depends on the JVM's
        // locale data.
        String word = tokyo.getDisplayName(true, TimeZone.LONG).split(" ")[0];
        list.setFilterText(word);
        // The filter runs asynchronously, so this waits until the list shrinks.
        waitFor(() -> list.getAdapter().getCount() < count);
        int found = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ActivityTZPick.ZoneOption z = (ActivityTZPick.ZoneOption) list.getAdapter().getItem(i);
            assertTrue(z.toString().toLowerCase().contains(word.toLowerCase()));
            // Matched by raw offset, since the filtered list may hold a different zone ID with
            // Tokyo's offset. The last such match is used.
            if (z.zone != null && z.zone.getRawOffset() == tokyo.getRawOffset())
                found = i;
        }
        assertTrue(found >= 0);
        ShadowLooper.idleMainLooper();
        shadowOf(list).performItemClick(found);
        assertTrue(pick.isFinishing());
        TimeZone chosen = Alarm.loadTimeZone(main);
        // Compared by offset for the same reason. The saved zone must also become the default for
        // every screen.
        assertEquals(tokyo.getRawOffset(), chosen.getRawOffset());
        assertEquals(chosen, BaseActivity.defaultTimeZone);

        // the guide is shown again in that zone
        final SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        hm.setTimeZone(chosen);
        // The guide's current time, used to find which emission the first row should be showing.
        final long time = AppClass.timeNavInfo.timeMillis();
        waitFor(() -> {
            Channel c = (Channel) guide.getItemAtPosition(0);
            Emise e = c.findEmiseAt(time);
            // The first row's "now" time must be rendered in the chosen zone. It is polled because
            // the guide reloads asynchronously.
            return e != null && text(guide.getChildAt(0), R.id.now).startsWith(hm.format(e.toDate()));
        });

        // a reminder's notification tells its start in that zone
        Programme p = new Programme();
        p.id = 1;
        p.progId = "e1";
        p.title = "Komisarz Wrona";
        p.channelName = "Kanał Jeden";
        // Starts in 10 minutes, and the reminder is 1 s past, so it is due at once.
        p.startTime = System.currentTimeMillis() + 600000;
        p.alarmTime = System.currentTimeMillis() - 1000;
        new Alarm().scheduleAlarm(main, new java.util.ArrayList<>(Collections.singletonList(p)));
        AlarmManager am = main.getSystemService(AlarmManager.class);
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        new Alarm().onReceive(main, fired);
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's start time uses the chosen zone, in the form "HH:mm na kanale
        // <channel name>".
        assertEquals(hm.format(new java.util.Date(p.startTime)) + " na kanale Kanał Jeden",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void automaticChoiceDropsTheSavedZone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A saved zone must exist, or dropping it would prove nothing.
        MainActivity.getPrefs(main).edit().putString("TZID", "Asia/Tokyo").commit();
        navigate(main, ActivityTZPick.class);
        ActivityController<ActivityTZPick> pick = Robolectric.buildActivity(ActivityTZPick.class, shadowOf(main).getNextStartedActivity()).setup();
        // Position 0 is the automatic choice.
        shadowOf((ListView) pick.get().findViewById(R.id.content_list_view)).performItemClick(0);
        pick.destroy(); // the system destroys the finished screen
        assertNull(Alarm.loadTimeZone(main));
        // With no saved zone, screens fall back to the JVM's default time zone.
        assertEquals(TimeZone.getDefault(), BaseActivity.defaultTimeZone);
        assertNull(AppClass.getGlobalMap().get("ed"));
    }
}
