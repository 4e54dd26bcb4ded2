package cz.galrirex.telemagazyn;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.FavList;
import cz.galrirex.telemagazyn.model.Genre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;

/** The guide downloaded from the stand-in server, stored, and shown on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideDataTest {

	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StartRunner.startServer();
		// The time shown is static, so it is reset here; otherwise a time moved by an earlier test
		// would carry over.
		AppClass.timeNavInfo = new MainActivity.TimeNavInfo();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the background tasks and image loads have ended. */
	static void settle() throws InterruptedException {
		// Gives up after 20 s of real time instead of waiting forever. Unlike the other settle, it
		// also waits for image loads, both active and queued.
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			boolean busy;
			synchronized (AppClass.runningTasks) {
				busy = !AppClass.runningTasks.isEmpty();
			}
			synchronized (AppClass.instance.activeLoaders) {
				// The queued loaders are read under the lock of the active ones, so the two sets
				// are seen together.
				busy |= !AppClass.instance.activeLoaders.isEmpty() || !AppClass.instance.pendingLoaders.isEmpty();
			}
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}

	static MainActivity start() throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return a;
	}

	static List<Channel> shown(MainActivity a) {
		ListView l = (ListView) a.findViewById(R.id.channel_list);
		ArrayList<Channel> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add((Channel) l.getAdapter().getItem(i));
		return out;
	}

	static String rowText(MainActivity a, int pos, int id) {
		ListView l = (ListView) a.findViewById(R.id.channel_list);
		return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
	}

	/** The first row shows the programme on at the chosen time. */
	static void assertShowsTime(MainActivity a, long time) {
		Channel c = shown(a).get(0);
		Emise on = c.findEmiseAt(time);
		assertTrue(on.isAiringAt(time));
		// The "now" text is the start time, a space and the programme's name.
		assertEquals(on.getStartTimeText() + " " + on.getBroadcastName(), rowText(a, 0, R.id.now));
	}

	@Test
	public void firstStartDownloadsAndListsTheGuide() throws Exception {
		MainActivity a = start();
		Database store = AppClass.dataStore;
		List<Channel> channels = store.getChannels(false);
		assertTrue(channels.size() > 5);
		assertFalse(store.getGenres().isEmpty());
		// On average each channel has more than five programmes in the range.
		assertTrue(store.getProgrammes(new Database.DateRange(1), null, null).size() > channels.size() * 5);

		assertEquals(channels.size(), shown(a).size());
		assertShowsTime(a, System.currentTimeMillis());
		assertEquals(channels.get(0).name, rowText(a, 0, R.id.name));
		assertTrue(rowText(a, 0, R.id.next).length() > 6);
		ListView l = (ListView) a.findViewById(R.id.channel_list);
		long now = AppClass.timeNavInfo.timeMillis();
		for (Channel c : shown(a))
			assertTrue(c.name, c.findEmiseAt(now) != null && c.findEmiseAt(now).isAiringAt(now));
		assertNotNull(((ImageView) l.getChildAt(0).findViewById(R.id.logo)).getDrawable());
		assertTrue(store.getImageTimestamp(AppClass.fixUrl(channels.get(0).logo)) > 0);
	}

	@Test
	public void movingTheTimeShowsThatTime() throws Exception {
		MainActivity a = start();
		long t = System.currentTimeMillis();
		a.onClickLaterHour(null);
		settle();
		long later = AppClass.timeNavInfo.timeMillis();
		// Moving one hour later lands between 1 h and 1 h plus 60 s past the time read before the
		// click.
		assertTrue(later - t >= 3600000L && later - t < 3660000L);
		assertShowsTime(a, later);
		assertTrue(((TextView) a.findViewById(R.id.guide_time)).getText().toString()
				.endsWith(Emise.formatTimeOfDay(new java.util.Date(later))));

		Database.DateRange day3 = new Database.DateRange(3, 1, 0);
		// Day 3 is not stored after the first start; the three next-day steps make it download.
		assertTrue(AppClass.dataStore.getProgrammes(day3, null, null).isEmpty());
		for (int i = 0; i < 3; i++) {
			a.onClickNextDay(null);
			settle();
		}
		assertFalse(AppClass.dataStore.getProgrammes(day3, null, null).isEmpty());
		// Three days, 3 × 86 400 000 ms, are added exactly to the hour already chosen.
		assertEquals(later + 3 * 86400000L, AppClass.timeNavInfo.timeMillis());
		assertShowsTime(a, later + 3 * 86400000L);
	}

	@Test
	public void genreFilterKeepsChannelsWithThatGenreLater() throws Exception {
		MainActivity a = start();
		int all = shown(a).size();
		List<Genre> genres = new ArrayList<>(AppClass.dataStore.getGenres());
		int pos = 0;
		while (!genres.get(pos).genreId.equals("sport"))
			pos++;
		Spinner spinner = (Spinner) a.findViewById(R.id.genre_filter);
		// Spinner position 0 shows all genres, so genre pos sits at pos + 1.
		spinner.setSelection(pos + 1);
		settle();
		List<Channel> shown = shown(a);
		assertTrue(shown.size() > 0 && shown.size() < all);
		long now = System.currentTimeMillis();
		for (Channel c : shown)
			assertTrue(c.hasGenreAfter(Collections.singletonList(genres.get(pos)), now));
		spinner.setSelection(0);
		settle();
		assertEquals(all, shown(a).size());
	}

	@Test
	public void serverDownShowsTheStoredGuideAndTellsIt() throws Exception {
		start();
		List<Channel> stored = AppClass.dataStore.getChannels(false);
		FavList list = new FavList(null);
		list.listId = 1;
		list.listName = "Moje";
		AppClass.dataStore.addList(list);
		AppClass.dataStore.saveFavListChannels(new ArrayList<>(stored.subList(0, 3)), 1, false);
		// a later day: the stored guide is out of date, and the server is gone
		AppClass.dataStore.execSql("insert or replace into Storage values(?,?)", "updated", "0");
		server.stop();
		// a new start of the app: a store with nothing read into memory yet
		AppClass.dataStore = null;
		AppClass.instance.initDatabase();
		MainActivity a = start();
		assertEquals(3, shown(a).size());
		for (int i = 0; i < 3; i++)
			assertEquals(stored.get(i).remoteId, shown(a).get(i).remoteId);
		assertShowsTime(a, System.currentTimeMillis());
		assertEquals(a.getString(R.string.guide_err), ShadowToast.getTextOfLatestToast());
		// A new server is started so that tearDown has one to stop; port 0 takes any free port.
		server = StubServer.start(0);
	}
}
