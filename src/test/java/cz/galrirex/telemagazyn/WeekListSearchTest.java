package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A channel's week (ActivityWeekList) and the programme search (ActivitySearch). */
@RunWith(RobolectricTestRunner.class)
public class WeekListSearchTest {

	StubServer server;
	Database db;

	@Before
	public void setUp() throws Exception {
		server = StartRunner.startServer();
		// A fixed zone keeps the day boundaries in the assertions independent of the machine
		// running the tests.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("TZID", "Europe/Warsaw").commit();
		db = AppClass.getDatabase();
		db.refresh(true, RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the background tasks are done. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Needs three checks in a row, 50 ms apart, with no running task, within 15 s.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			// The set is shared with the tasks' threads, so it is read under its lock.
			synchronized (AppClass.runningTasks) {
				quiet = AppClass.runningTasks.isEmpty() ? quiet + 1 : 0;
			}
		}
	}

	/** The main screen (which sets the time zone the screens show) and its row of a channel tapped. */
	ActivityWeekList week(int channelId) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		int pos = 0;
		// Finds the channel's row by its server id rather than by a fixed position.
		while (((Channel) channels.getAdapter().getItem(pos)).remoteId != channelId)
			pos++;
		click(channels, pos);
		Intent i = shadowOf(main).getNextStartedActivity();
		ActivityWeekList a = Robolectric.buildActivity(ActivityWeekList.class, i).setup().get();
		settle();
		return a;
	}

	ActivitySearch search(String phrase) throws Exception {
		// The main screen is set up first, as on a device, before the search opens with its
		// phrase.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySearch.class).putExtra("ed", phrase);
		ActivitySearch a = Robolectric.buildActivity(ActivitySearch.class, i).setup().get();
		settle();
		return a;
	}

	/** The list of the pager's current page. */
	static ListView page(View pager, int current) {
		// Each page's list carries the tag "tlm:fragment" plus its index, e.g. "tlm:fragment3" for
		// page 3.
		return (ListView) pager.findViewWithTag("tlm:fragment" + current);
	}

	static List<Emise> rows(ListView list) {
		ArrayList<Emise> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Emise)
				out.add((Emise) list.getAdapter().getItem(i));
		return out;
	}

	static void click(ListView list, int position) {
		// Builds a fresh row view and passes the position as the id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps a row of the genre popup (0: "all"). */
	static void tapGenre(int position) {
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView(), position);
	}

	static int indexOf(List<Genre> genres, String id) {
		for (int i = 0; i < genres.size(); i++)
			if (id.equals(genres.get(i).genreId))
				return i;
		return -1;
	}

	/** The first row starting at least an hour from now; its reminder toggled from its icon. */
	static Emise toggleReminder(ListView list, BaseActivity act) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Only a row more than an hour ahead is used, so a reminder a few minutes before its
			// start is still in the future.
			if (o instanceof Emise && ((Emise) o).startTime > System.currentTimeMillis() + 3600000) {
				View icon = list.getAdapter().getView(i, null, list).findViewById(R.id.row_alarm);
				// Looked up on the activity's own class, because act is typed as BaseActivity.
				act.getClass().getMethod("onClickAlarmIco", View.class).invoke(act, icon);
				ShadowLooper.idleMainLooper();
				return (Emise) o;
			}
		}
		throw new AssertionError("no later programme");
	}

	@Test
	public void weekListShowsTodayAndAnotherDayFromTheDayBar() throws Exception {
		ActivityWeekList a = week(1);
		List<Emise> today = rows(page(a.pager, 0));
		assertFalse(today.isEmpty());
		Database.DateRange range = new Database.DateRange(0, 1, 0);
		for (Emise e : today) {
			assertEquals(1, e.channelId);
			assertTrue(e.endTime > range.getStart() && e.startTime < range.getEnd());
		}
		// Row 1 is checked rather than row 0, since the first row may have started the day before
		// and only overlap today.
		assertEquals(0, MainActivity.dayOffset(today.get(1).startTime));

		((View) ((android.view.ViewGroup) a.findViewById(R.id.timeline_days_content)).findViewWithTag(3)).performClick();
		settle();
		assertEquals(3, a.pager.getCurrentItem());
		assertEquals(3, a.timeNav.dayIndex);
		List<Emise> later = rows(page(a.pager, 3));
		assertFalse(later.isEmpty());
		// The last row must start on day 3, though it may end on the next day.
		assertEquals(3, MainActivity.dayOffset(later.get(later.size() - 1).startTime));
	}

	@Test
	public void genreFilterNarrowsTheRows() throws Exception {
		ActivityWeekList a = week(1);
		int all = rows(page(a.pager, 0)).size();
		a.onClickCategoryFilter(a.findViewById(R.id.filter));
		// Row 0 ("all") with everything ticked clears the choice, which brings the toast and an
		// empty page.
		tapGenre(0);
		assertEquals(a.getString(R.string.selectSome), ShadowToast.getTextOfLatestToast());
		assertTrue(rows(page(a.pager, 0)).isEmpty());

		tapGenre(indexOf(a.allGenres, "info"));
		List<Emise> info = rows(page(a.pager, 0));
		assertTrue(info.size() > 0 && info.size() < all);
		for (Emise e : info)
			assertEquals("info", e.broadcast.genre);
		assertEquals("info", a.getSelectedGenreCodes());
	}

	@Test
	public void tappingARowOpensTheProgramme() throws Exception {
		ActivityWeekList a = week(2);
		ListView list = page(a.pager, 0);
		click(list, 1);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityBroadcastPage.class.getName(), opened.getComponent().getClassName());
		// The week list has no header, so position 1 is programme 1.
		assertEquals(rows(list).get(1).emissionId, ((Emise) opened.getParcelableExtra("ed")).emissionId);
		// "arr" carries every programme of the page.
		assertEquals(rows(list).size(), opened.getParcelableArrayListExtra("arr").size());
	}

	@Test
	public void reminderToggleSetsAndClearsAReminder() throws Exception {
		ActivityWeekList a = week(3);
		// Tomorrow's page, so rows more than an hour ahead exist.
		a.pager.setCurrentItem(1, false);
		settle();
		Emise e = toggleReminder(page(a.pager, 1), a);
		// Dialog item 2 is the choice that the check below expects 15 minutes before the start.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(db.getAlarmEmiseIds().contains(e.emissionId));
		assertTrue(a.alarmEmiseIds.contains(e.emissionId));
		assertEquals(e.startTime - 15 * 60000L, db.getAlarms(false).get(0).alarmTime);

		// A second tap on a row that already has a reminder removes it with no dialog.
		toggleReminder(page(a.pager, 1), a);
		assertFalse(db.getAlarmEmiseIds().contains(e.emissionId));
		assertTrue(db.getAlarms(false).isEmpty());
	}

	@Test
	public void phraseFindsProgrammesFromTheServerGroupedByDay() throws Exception {
		ActivitySearch a = search("wiadomości");
		ListView list = page(a.pager, 0);
		List<Emise> found = rows(list);
		assertTrue(found.size() > 7);
		for (Emise e : found)
			assertEquals("Wiadomości", e.getBroadcastName());
		ListAdapter ad = list.getAdapter();
		assertTrue(((String) ad.getItem(0)).startsWith(a.getString(R.string.den_dnes) + ", "));
		// Seven non-programme rows means one day header per day. The first header is today's.
		assertEquals(7, ad.getCount() - found.size());
		assertNotNull(db.getEmise(found.get(found.size() - 1).emissionId));
	}

	@Test
	public void withTheServerDownTheStoredProgrammesAreFound() throws Exception {
		search("Panorama");
		server.stop();
		// Lower case on purpose: with the server down, the phrase must still match the programmes
		// the first search stored.
		List<Emise> found = rows(page(search("panorama").pager, 0));
		assertFalse(found.isEmpty());
		for (Emise e : found) {
			assertEquals("Panorama dnia", e.getBroadcastName());
			// Only programmes that have not ended are returned from storage.
			assertTrue(e.endTime > System.currentTimeMillis());
		}
	}

	@Test
	public void dayAndGenreFiltersNarrowTheResults() throws Exception {
		ActivitySearch a = search("ma");
		int all = rows(page(a.pager, 0)).size();
		((View) ((android.view.ViewGroup) a.findViewById(R.id.timeline_days_content)).findViewWithTag(1)).performClick();
		settle();
		assertEquals(AppClass.getProgramDays(), a.adapter.getCount());
		List<Emise> tomorrow = rows(page(a.pager, 1));
		assertTrue(tomorrow.size() > 0 && tomorrow.size() < all);
		for (Emise e : tomorrow)
			assertEquals(1, MainActivity.dayOffset(e.startTime));

		a.onClickCategoryFilter(a.findViewById(R.id.filter));
		// Clears the choice first so that only "sport" stays ticked.
		tapGenre(0);
		tapGenre(indexOf(a.genres, "sport"));
		List<Emise> sport = rows(page(a.pager, 1));
		assertTrue(sport.size() > 0 && sport.size() < tomorrow.size());
		for (Emise e : sport)
			assertEquals("sport", e.broadcast.genre);
	}

	@Test
	public void tooShortOrEmptyPhraseIsRefused() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView nav = (ListView) main.findViewById(R.id.nav_list);
		click(nav, Arrays.asList(MainActivity.NAV_SCREENS).indexOf(ActivitySearch.class));
		ActivitySearch a = Robolectric.buildActivity(ActivitySearch.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		Object empty = a.pager.getAdapter();
		assertEquals(1, a.pager.getAdapter().getCount());
		EditText field = (EditText) a.findViewById(R.id.top_search);
		// Trimmed, the phrase is one character, which is too short.
		field.setText(" w ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
		assertEquals(a.getString(R.string.searchtext_too_short), ShadowToast.getTextOfLatestToast());
		assertNull(a.searchQuery);
		// A refused phrase leaves the empty adapter in place.
		assertSame(empty, a.pager.getAdapter());
	}

	@Test
	public void aResultOpensItsProgrammeAndTakesAReminder() throws Exception {
		ActivitySearch a = search("Dalekie gwiazdy");
		ListView list = page(a.pager, 0);
		// Position 0 is the day header, so position 1 is programme 0.
		click(list, 1);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityBroadcastPage.class.getName(), opened.getComponent().getClassName());
		assertEquals(rows(list).get(0).emissionId, ((Emise) opened.getParcelableExtra("ed")).emissionId);

		Emise e = toggleReminder(list, a);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(db.getAlarmEmiseIds().contains(e.emissionId));
		assertEquals("Dalekie gwiazdy", db.getAlarms(false).get(0).title);
	}
}
