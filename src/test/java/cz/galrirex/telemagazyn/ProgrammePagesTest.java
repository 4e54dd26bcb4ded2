package cz.galrirex.telemagazyn;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import com.anjlab.android.iab.v3.BillingProcessor;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The programme page and the screens it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammePagesTest {

	final Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	MainActivity main;
	ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		server = StartRunner.startServer();
		AppClass.timeNavInfo = new MainActivity.TimeNavInfo();
		main = GuideDataTest.start();
		// Alarm shadows are read from this manager after the main screen has started.
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
	}

	@After
	public void tearDown() {
		server.stop();
		// Owned products are static, so they are cleared here; otherwise one test's purchase would
		// reach the next.
		BillingProcessor.clearOwnedForTest();
	}

	static String text(View root) {
		return String.join("\n", StartRunner.rows(root));
	}

	/** The film's first airing (downloaded) after the time. */
	static Emise airingAfter(long time) {
		// Takes the first airing in load order that starts strictly after the time. Throws when
		// none does.
		for (Emise e : AppClass.dataStore.loadEmisesInRange(new Database.DateRange(0, 7, 0), "film1"))
			if (e.startTime > time)
				return e;
		throw new AssertionError();
	}

	/** An airing of the film moved to start in millis (the app's clock is the real one). */
	static Emise startingIn(long millis) {
		String id = airingAfter(0).emissionId, start = String.valueOf(System.currentTimeMillis() + millis);
		// Start and end are set to the same instant, and only this one airing is changed. The
		// airing is read again so it carries the new times.
		AppClass.dataStore.execSql("update Emissions set startTime=?, endTime=? where emissionId=?", start, start, id);
		return AppClass.dataStore.getEmisesByIds(Collections.singletonList(id)).get(0);
	}

	static <T> T open(Class<T> cls, Intent intent) throws Exception {
		T a = cls.cast(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(BaseActivity.class), intent).setup().get());
		GuideDataTest.settle();
		return a;
	}

	static Intent started(BaseActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	ActivityBroadcastPage openPage(Emise e) throws Exception {
		return open(ActivityBroadcastPage.class, new Intent(app, ActivityBroadcastPage.class).putExtra("ed", e));
	}

	static ImageView alarmIcon(BaseActivity page) {
		return (ImageView) ((ViewGroup) page.findViewById(R.id.ab_icons_c)).getChildAt(0);
	}

	static int iconRes(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Taps a reminder icon, picks a lead time in AlarmDialog. */
	static void pickReminder(View icon, int choice) {
		icon.performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** A finger drawn (down 0, move 2, up 1) to the left (next page) or right. */
	static void swipe(View pager, boolean left) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Eleven events, 1 ms apart, run from 10 px inside one edge to 10 px inside the other. For
		// a width of 480, a left swipe goes from 470 to 10.
		int w = pager.getWidth(), y = pager.getHeight() / 2, from = left ? w - 10 : 10, to = w - from;
		for (int i = 0; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? 0 : i < 10 ? 2 : 1, from + (to - from) * i / 10, y, 0));
		GuideDataTest.settle();
	}

	/** The view of a live page. */
	static View pageOf(ViewPager pager, int position) {
		// For a page that already exists, instantiateItem returns that page's fragment, not a new
		// one.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	@Test
	public void programmeOpensFromTheMainScreenAndSwipesToItsNeighbour() throws Exception {
		ListView list = (ListView) main.findViewById(R.id.channel_list);
		Channel channel = (Channel) list.getAdapter().getItem(0);
		list.getChildAt(0).findViewById(R.id.now).performClick();
		Intent intent = started(main);
		Emise now = intent.getParcelableExtra("ed");
		ActivityBroadcastPage page = open(ActivityBroadcastPage.class, intent);

		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		int at = pager.getCurrentItem();
		// A page's index in the pager is the same as the airing's index in channel.emises.
		assertEquals(now.emissionId, channel.emises.get(at).emissionId);
		String shown = text(pageOf(pager, at));
		assertTrue(shown, shown.startsWith(String.join("\n", now.getBroadcastName(), now.getStartDayText() + ", "
				+ now.getStartTimeText() + " (" + now.getDurationText() + ")", channel.name, AppClass.dataStore.getGenreName(
				now.broadcast.genre), AppClass.dataStore.getBroadcastDetail(now.broadcastId, now.episodeNumber, now.seasonNumber).getBriefText())));

		swipe(pager, true);
		assertEquals(at + 1, pager.getCurrentItem());
		Emise next = channel.emises.get(at + 1);
		shown = text(pageOf(pager, at + 1));
		assertTrue(shown, shown.contains(next.getBroadcastName()) && shown.contains(next.getStartTimeText()));

		pageOf(pager, at + 1).findViewById(R.id.opis).performClick();
		shown = text(open(ActivityShowDesc.class, started(page)).getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("Wstecz | Udostępnij\nOpis programu\n" + next.getBroadcastName()));

		// a programme with only a short text: the description page shows that
		Emise pan = AppClass.dataStore.loadEmisesInRange(new Database.DateRange(0, 7, 0), "pan").get(0);
		page = openPage(pan);
		pager = (ViewPager) page.findViewById(R.id.pager);
		pageOf(pager, pager.getCurrentItem()).findViewById(R.id.opis).performClick();
		shown = text(open(ActivityShowDesc.class, started(page)).getWindow().getDecorView());
		assertTrue(shown, shown.contains("Panorama dnia – magazyn informacyjny.") && shown.contains(" (" + (pan.endTime - pan.startTime) / 60000 + " min)"));

		// a serial's page keeps its episode after the description was shown
		page = openPage(AppClass.dataStore.loadEmisesInRange(new Database.DateRange(0, 7, 0), "dom").get(0));
		pager = (ViewPager) page.findViewById(R.id.pager);
		pageOf(pager, pager.getCurrentItem()).findViewById(R.id.opis).performClick();
		open(ActivityShowDesc.class, started(page));
		assertTrue(page.getItemAt(pager.getCurrentItem()).getEmise().hasEpisodeOrSeason());
	}

	@Test
	public void reminderIsSetNotifiedOpensTheProgrammeAndIsDropped() throws Exception {
		Emise e = startingIn(3000);
		BaseActivity page = openPage(e);
		assertEquals(R.drawable.alarm_off, iconRes(alarmIcon(page)));
		pickReminder(alarmIcon(page), 0);
		assertEquals(R.drawable.alarm_on, iconRes(alarmIcon(page)));
		assertEquals(Collections.singletonList(e.emissionId), AppClass.dataStore.getAlarmEmiseIds());
		// Lead choice 0 fires the alarm 30 s after the start.
		assertEquals(e.startTime + 30000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		// Sleeps until 100 ms past the start, so the programme has begun when the alarm fires.
		Thread.sleep(Math.max(0, e.startTime - System.currentTimeMillis() + 100));
		alarms.peekNextScheduledAlarm().operation.send();
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Ostatni pociąg do Krakowa", n.extras.getString(Notification.EXTRA_TITLE));

		AppClass.openedPrograms.clear(); // earlier tests in this JVM may have opened it
		// Opening the notification's intent starts the main screen. That screen opens the
		// programme and drops the reminder.
		MainActivity tap = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		Intent opened = started(tap);
		assertEquals(e.emissionId, ((Emise) opened.getParcelableExtra("ed")).emissionId);
		assertTrue(AppClass.dataStore.getAlarmEmiseIds().isEmpty());
		assertEquals(R.drawable.alarm_off, iconRes(alarmIcon(open(ActivityBroadcastPage.class, opened))));
	}

	@Test
	public void removingAReminderCancelsIt() throws Exception {
		Emise e = airingAfter(System.currentTimeMillis() + 3600000L);
		BaseActivity page = openPage(e);
		pickReminder(alarmIcon(page), 2);
		// Lead choice 2 is 15 minutes before the start, plus the same 30 s: start − 900 000 + 30
		// 000 ms.
		assertEquals(e.startTime - 15 * 60000L + 30000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		alarmIcon(page).performClick();
		assertEquals(R.drawable.alarm_off, iconRes(alarmIcon(page)));
		assertTrue(AppClass.dataStore.getAlarms(false).isEmpty());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void reminderTooLateOrForAStartedProgrammeIsRefused() throws Exception {
		// A programme 10 minutes away cannot take lead choice 3.
		pickReminder(alarmIcon(openPage(startingIn(10 * 60000L))), 3);
		assertEquals(main.getString(R.string.alarm_too_late), ShadowToast.getTextOfLatestToast());
		// For a programme that started a minute ago, the icon is refused without showing a dialog.
		alarmIcon(openPage(startingIn(-60000L))).performClick();
		assertEquals(main.getString(R.string.alarm_started), ShadowToast.getTextOfLatestToast());
		assertTrue(AppClass.dataStore.getAlarms(false).isEmpty());
	}

	@Test
	public void otherAiringsAreListedByDayAndFilteredByDayAndChannel() throws Exception {
		ActivityBroadcastPage page = openPage(airingAfter(0));
		page.findViewById(R.id.more_emissions).performClick();
		ActivityEmissions em = open(ActivityEmissions.class, started(page));
		ViewPager pager = (ViewPager) em.findViewById(R.id.pager);
		assertEquals(14, em.emissions.size()); // a page of all
		String all = text(pager);
		assertTrue(all, all.startsWith(AppClass.instance.getDayNameForTime(System.currentTimeMillis()) + ", ")
				&& all.contains("Kino Plus") && all.contains("Kanał Jeden") && all.split("Ostatni").length == 15);

		((LinearLayout) em.findViewById(R.id.timeline_days_content)).getChildAt(3).performClick(); // tomorrow
		// Seven pages, with tomorrow at index 1.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		String day = text(em.getCurrentFragment().getView());
		assertEquals(day, 2, day.split("Ostatni").length - 1);

		em.onFilterPressed(em.findViewById(R.id.filter));
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1); // Kanał Jeden, Kino Plus
		// Filter choice 1 selects channel 5.
		assertEquals(5, em.selectedChannelId);
		day = text(em.getCurrentFragment().getView());
		assertTrue(day, day.contains("Kino Plus") && !day.contains("Kanał Jeden"));
	}

	@Test
	public void twoWeekUsersGetAPagePerStripDay() throws Exception {
		// Owning the two-week product gives 14 day pages. Both taps in these tests fit strip child
		// 2·i + 1 for page i: child 3 is page 1, child 17 is page 8.
		BillingProcessor.setOwnedForTest("tlm_two_week_program", false);
		ActivityBroadcastPage page = openPage(airingAfter(0));
		page.findViewById(R.id.more_emissions).performClick();
		ActivityEmissions em = open(ActivityEmissions.class, started(page));
		ViewPager pager = (ViewPager) em.findViewById(R.id.pager);
		((LinearLayout) em.findViewById(R.id.timeline_days_content)).getChildAt(17).performClick(); // the ninth day
		assertEquals(14, pager.getAdapter().getCount());
		assertEquals(8, pager.getCurrentItem());
		String day = text(em.getCurrentFragment().getView());
		assertEquals(day, 2, day.split("Ostatni").length - 1);
	}

	@Test
	public void storedAiringsAreListedWhenTheServerIsDown() throws Exception {
		// The airings are read once while the server is up, so they are stored when it stops.
		airingAfter(0);
		server.stop();
		assertEquals(14, AppClass.dataStore.loadEmisesInRange(new Database.DateRange(0, 7, 0), "film1").size());
	}

	@Test
	public void castIsListedByRole() throws Exception {
		ActivityBroadcastPage page = openPage(airingAfter(0));
		page.findViewById(R.id.cast).performClick();
		ActivityPersons persons = open(ActivityPersons.class, started(page));
		assertEquals("Adam Lis AL jako Tomasz Marta Wilk MW jako Ewa Jerzy Sowa JS jako konduktor Anna Kruk AK scenariusz "
				+ "Piotr Dąb PD scenariusz Anna Kruk AK reżyseria", text(persons.findViewById(R.id.content)).replace('\n', ' '));
		// The banner tagged "5000" is placed in d1r only.
		assertNotNull(persons.findViewById(R.id.sas_banner_d1r).findViewWithTag("5000"));
		assertNull(persons.findViewById(R.id.sas_banner_d3r).findViewWithTag("5000"));
	}

	@Test
	public void galleryShowsThePhotosPageByPageWithAnAdPageBetween() throws Exception {
		ActivityBroadcastPage page = openPage(airingAfter(0));
		page.findViewById(R.id.image).performClick();
		ActivityGallery gallery = open(ActivityGallery.class, started(page));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount()); // 4 photos, the ad second
		assertEquals(5, ((LinearLayout) gallery.findViewById(R.id.root)).getChildCount());
		assertNotNull(((ImageView) pageOf(pager, 0).findViewById(R.id.image)).getDrawable());
		// Three swipes left reach page 3, and two swipes right come back to page 1, the ad page.
		for (int i = 0; i < 5; i++)
			swipe(pager, i < 3);
		assertEquals(1, pager.getCurrentItem());
		assertSame(pageOf(pager, 1), AppClass.instance.getLoadedBannerAd().getParent());
	}

	@Test
	public void galleryAfterAFailedRefreshHasAnIndicatorPerPage() throws Exception {
		ActivityBroadcastPage page = openPage(airingAfter(0));
		// The server stops after the programme page has loaded, so the gallery's own refresh
		// fails.
		server.stop();
		page.findViewById(R.id.image).performClick();
		ActivityGallery gallery = open(ActivityGallery.class, started(page));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		LinearLayout indicators = (LinearLayout) gallery.findViewById(R.id.root);
		assertEquals(5, pager.getAdapter().getCount()); // the broadcast's 4 photos, the ad second
		assertEquals(5, indicators.getChildCount());
	}

	@Test
	public void eachShareChoiceBuildsItsIntent() throws Exception {
		ActivityBroadcastPage page = openPage(airingAfter(0));
		String[] sends = { "CHOOSER null", "SEND com.facebook.katana", "SEND null", "SENDTO null", "SEND com.facebook.orca" };
		for (int choice = 0; choice < 5; choice++) {
			page.onClickShare(page.findViewById(R.id.broadd_image_txt));
			ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(choice);
			Intent sent = started(page);
			assertEquals("android.intent.action." + sends[choice], sent.getAction() + " " + sent.getPackage());
			if (choice == 0)
				sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
			// The SENDTO choice carries its text in "sms_body"; choice 1's text need not contain
			// the title.
			String body = sent.getStringExtra(choice == 3 ? "sms_body" : Intent.EXTRA_TEXT);
			assertTrue(body, body.contains("/programs/film1/"));
			assertTrue(body, choice == 1 || body.contains("Ostatni "));
		}
	}
}
