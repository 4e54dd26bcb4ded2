package cz.galrirex.telemagazyn;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.Bundle;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.mobeta.android.dslv.DragSortListView;

import cz.galrirex.telemagazyn.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import stubserver.StubServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The channel-list screens, the two pickers and the sync of a list with the account. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {

	/**
	 * A server is started for each test and stopped in tearDown, so no test depends on another
	 * test's server.
	 */
	StubServer server;
	Database db;

	@Before
	public void setUp() throws Exception {
		server = StartRunner.startServer();
		AppClass.instance.initDatabase();
		db = AppClass.dataStore;
		// The store is reloaded from the fresh server before each test, so lists left by an
		// earlier test in this JVM do not show up.
		db.refresh(true, AppClass.instance);
	}

	@After
	public void tearDown() { server.stop(); }

	/** Runs the main looper (animations too) until the background tasks end. */
	static void settle() throws InterruptedException {
		// Returns only after three rounds in a row find no running task. A task that starts right
		// after another ends resets the count. There is no time limit, so this never returns while
		// a task stays in runningTasks.
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
			// The set is read under its own monitor, so the check agrees with any thread that
			// changes it under that monitor.
			synchronized (AppClass.runningTasks) {
				quiet = AppClass.runningTasks.isEmpty() ? quiet + 1 : 0;
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent i) throws Exception {
		// The class comes from the intent's component, so one helper opens any screen another
		// screen started. setup() runs the activity through create, start, resume and visible.
		T act = (T) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		settle();
		return act;
	}

	static View find(View v, String text) {
		// Depth-first search on exact, whole-text equality; the first match wins, and null means
		// no view shows the text.
		View found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? v : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), text);
		return found;
	}

	static boolean shows(Activity act, String text) {
		return find(act.getWindow().getDecorView(), text) != null;
	}

	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	static void group(ActivitySelectUlubione su, int pos) throws Exception {
		((Spinner) su.findViewById(R.id.spinner)).setSelection(pos);
		settle();
	}

	static void tap(Activity act, String text) throws Exception {
		View v = find(act.getWindow().getDecorView(), text);
		// The TextView holding the text is usually not clickable itself, so the click goes to its
		// nearest clickable ancestor.
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	static List<String> names(ListAdapter a) {
		ArrayList<String> out = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Adapter items are either lists or channels; any other item type fails the cast.
			out.add(o instanceof FavList ? ((FavList) o).listName : ((Channel) o).name);
		}
		return out;
	}

	static List<String> names(List<?> l) {
		// The ArrayAdapter only wraps the list so that one reader serves both cases. Its layout id
		// 0 is never inflated, because only getCount and getItem are called.
		return names(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), 0, l));
	}

	static DragSortListView dslv(Activity act) {
		return (DragSortListView) act.findViewById(R.id.listview);
	}

	/** Types into the prompt shown and presses OK. */
	static void answer(String text) {
		// The first idle lets the dialog show; the second runs the work the OK click posts.
		ShadowLooper.idleMainLooper();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	ArrayList<Channel> chans(int... ids) {
		ArrayList<Channel> out = new ArrayList<>();
		for (int id : ids)
			out.add(db.getChannel(id));
		return out;
	}

	FavList newList(String name, int... ids) {
		FavList l = new FavList(null);
		l.listId = db.nextListId();
		l.listName = name;
		db.addList(l);
		db.saveFavListChannels(chans(ids), l.listId, false);
		return l;
	}

	static void add(ActivityChannelListsEdit act, String name) {
		act.onClickIcoPlus(null);
		answer(name);
	}

	static void number(ActivityChannelListEdit act, int row, String n) {
		// getChildAt counts visible rows, so a row number matches an adapter position only while
		// the list is at its top.
		act.onClickChanCode(dslv(act).getChildAt(row).findViewById(R.id.chancode));
		answer(n);
	}

	ActivityChannelListEdit edit(FavList l) throws Exception {
		return open(intent(ActivityChannelListEdit.class).putExtra("ed", l));
	}

	@Test
	public void manageLists() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		Activity main = mc.get();
		settle();
		ListView shown = (ListView) main.findViewById(R.id.channel_list);
		// The nav entry is found by its class, so the test follows the menu's order.
		int pos = asList(MainActivity.NAV_SCREENS).indexOf(ActivityChannelListsEdit.class);
		((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, pos, pos);
		ActivityChannelListsEdit act = open(shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, act.findViewById(R.id.emptyMsg).getVisibility());
		DragSortListView lv = dslv(act);

		// Blank names are refused both through OK and through the keyboard's Done action; no list
		// is added.
		add(act, "  ");
		act.onClickIcoPlus(null);
		ShadowLooper.idleMainLooper();
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		name.setText(" ");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0, lv.getAdapter().getCount());
		add(act, "Sport");
		// A second "Sport" is stored as "Sport2".
		add(act, "Sport");
		add(act, "Filmy");
		assertEquals(asList("Sport", "Sport2", "Filmy"), names(lv.getAdapter()));
		// Gives channels 7 and 5 to "Filmy", which the main screen shows at the end.
		db.saveFavListChannels(chans(7, 5), db.getLists().get(2).listId, false);

		// rename in the editor
		lv.performItemClick(null, 1, 1);
		ActivityChannelListEdit editor = open(shadowOf(act).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.listname)).setText("Kino");
		editor.onClickBack(null);
		assertEquals(asList("Sport", "Kino", "Filmy"), names(lv.getAdapter()));

		// drag, delete and undo from the snackbar
		lv.moveItem(2, 0);
		assertEquals(asList("Filmy", "Sport", "Kino"), names(lv.getAdapter()));
		// settle() lets the snackbar appear before its undo action is tapped, and undo puts the
		// item back at its old place.
		lv.removeItem(1);
		settle();
		tap(act, act.getString(R.string.undelete_element_action));
		assertEquals(asList("Filmy", "Sport", "Kino"), names(lv.getAdapter()));
		lv.removeItem(2);
		settle();
		act.onClickBack(null);

		assertEquals(asList("Filmy", "Sport"), names(db.getLists()));
		assertEquals(db.getLists().get(0).listId, db.currentListId);
		// Pausing and resuming the main screen makes it show the new current list, "Filmy" with
		// channels 7 and 5.
		mc.pause().resume();
		settle();
		assertEquals(asList("Film Europa", "Kino Plus"), names(shown.getAdapter()));
	}

	@Test
	public void editList() throws Exception {
		ActivityChannelListEdit act = edit(newList("Moja", 1, 2, 3));
		DragSortListView lv = dslv(act);
		List<String> three = asList("Kanał Jeden", "Kanał Dwa", "Polska Trzy");
		assertEquals(three, names(lv.getAdapter()));
		lv.removeItem(0);
		settle();
		tap(act, act.getString(R.string.undelete_element_action));
		assertEquals(three, names(lv.getAdapter()));
		// Index 2 is "Polska Trzy", removed for good; the two left are then swapped.
		lv.removeItem(2);
		settle();
		lv.moveItem(1, 0);
		assertEquals(asList("Kanał Dwa", "Kanał Jeden"), names(lv.getAdapter()));

		// add one channel by its group and one by its name
		act.onClickProviders(null);
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		ActivitySelectUlubione su = open(pick);
		group(su, 3);
		tap(su, "Eurogol");
		group(su, 0);
		su.onClickSearchIco(su.findViewById(R.id.search_icon));
		((EditText) su.findViewById(R.id.top_search)).setText("odkr");
		settle();
		tap(su, "Odkrywcy");
		tap(su, "Gotowe");
		// 100 is the code the picker returns on "Gotowe". The result is handed to the editor by
		// hand, because built activities do not pass results to each other.
		assertEquals(100, shadowOf(su).getResultCode());
		shadowOf(act).receiveResult(pick, 100, null);
		List<String> four = asList("Kanał Dwa", "Kanał Jeden", "Eurogol", "Odkrywcy");
		assertEquals(four, names(lv.getAdapter()));
		act.onClickBack(null);
		assertEquals(four, names(db.loadFavListChannels(act.favList.listId, true, true)));
	}

	/** Ticks or unticks a channel in the channel picker. */
	static void tick(ActivityChannelSelect cs, String name) {
		ListView lv = (ListView) cs.findViewById(R.id.content_list_view);
		int at = names(lv.getAdapter()).indexOf(name);
		// The row view is built fresh from the adapter for the click. A name not in the list gives
		// index -1, and getView then fails.
		lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
	}

	@Test
	public void emptyListGetsChannelsFromBothPickers() throws Exception {
		FavList l = newList("Moja", new int[0]);
		ActivityChannelListEdit act = edit(l);
		assertEquals(View.VISIBLE, act.findViewById(R.id.emptyMsg).getVisibility());
		act.onClickProviders(null);
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		ActivitySelectUlubione su = open(pick);
		group(su, 3);
		tap(su, "Eurogol");
		tap(su, "Gotowe");
		shadowOf(act).receiveResult(pick, 100, null);
		assertEquals(View.GONE, act.findViewById(R.id.emptyMsg).getVisibility());

		tap(act, act.getString(R.string.pick_channels));
		pick = shadowOf(act).getNextStartedActivityForResult().intent;
		ActivityChannelSelect cs = open(pick);
		tick(cs, "Odkrywcy");
		tick(cs, "Info24");
		// "Eurogol" is already in the list from the first picker, so ticking it here unticks it
		// and it drops out of the result.
		tick(cs, "Eurogol");
		cs.onClickBack(null);
		shadowOf(act).receiveResult(pick, shadowOf(cs).getResultCode(), shadowOf(cs).getResultIntent());
		List<String> picked = asList("Odkrywcy", "Info24");
		assertEquals(picked, names(dslv(act).getAdapter()));
		act.onClickBack(null);
		assertEquals(picked, names(db.loadFavListChannels(l.listId, true, true)));
		// The new list is the only one and so the current one; a fresh main screen shows its
		// channels.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		assertEquals(picked, names(((ListView) main.findViewById(R.id.channel_list)).getAdapter()));
	}

	@Test
	public void pickFavourites() throws Exception {
		ActivitySelectUlubione su = open(intent(ActivitySelectUlubione.class));
		group(su, 2);
		((CheckBox) su.findViewById(R.id.check)).setChecked(true);
		settle();
		// The count covers every group. Ticking all of group 2 gives 3; unticking "Kino Plus"
		// gives 2; "Bajkowo" from group 4 brings it back to 3.
		assertTrue(shows(su, "3 stacje"));
		tap(su, "Kino Plus");
		assertTrue(shows(su, "2 stacje"));
		group(su, 4);
		// The box in group 4 stays unticked, because not every channel of that group is chosen.
		assertFalse(((CheckBox) su.findViewById(R.id.check)).isChecked());
		tap(su, "Bajkowo");
		assertTrue(shows(su, "3 stacje"));
		tap(su, "Gotowe");

		assertEquals(100, shadowOf(su).getResultCode());
		// Done without an "ed" list makes a new list and opens the editor on it.
		FavList made = db.getLists().get(0);
		assertEquals(asList("Serial Max", "Film Europa", "Bajkowo"),
				names(db.loadFavListChannels(made.listId, false, true)));
		assertEquals(made.listId, ((FavList) shadowOf(su).getNextStartedActivity().getParcelableExtra("ed")).listId);

		// a selection restored with 10 more channels: 12 and 22
		HashMap<Integer, Boolean> saved = new HashMap<>();
		for (int id = 101; id <= 110; id++)
			saved.put(id, true);
		Bundle state = new Bundle();
		state.putSerializable("favorites", saved);
		// create(state) passes the bundle as saved instance state, as after the process was
		// recreated.
		su = Robolectric.buildActivity(ActivitySelectUlubione.class).create(state).start().resume().visible().get();
		settle();
		tap(su, "Kino Plus");
		tap(su, "Bajkowo");
		assertTrue(shows(su, "12 stacji"));
		((CheckBox) su.findViewById(R.id.check)).setChecked(true);
		settle();
		assertTrue(shows(su, "22 stacje"));

		// a new list's selection outlives a rotation and is saved by Done
		ActivityController<ActivitySelectUlubione> c = Robolectric.buildActivity(ActivitySelectUlubione.class).setup();
		settle();
		tap(c.get(), "Bajkowo");
		su = c.recreate().get();
		settle();
		tap(su, "Gotowe");
		// This is the second list, after the one made earlier in this test.
		assertEquals(asList("Bajkowo"), names(db.loadFavListChannels(db.getLists().get(1).listId, false, true)));
	}

	/** The texts that the view draws, with their places (Robolectric's canvas notes them). */
	static String drawn(View v) {
		// The bitmap takes the view's own size, so the view must already be laid out; a zero width
		// or height makes createBitmap throw.
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(c);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < shadowOf(c).getTextHistoryCount(); i++)
			out.append(shadowOf(c).getDrawnTextEvent(i).text).append(' ').append(shadowOf(c).getDrawnTextEvent(i).x).append('\n');
		return out.toString();
	}

	@Test
	public void pickChannel() throws Exception {
		ActivityChannelSelect act = open(intent(ActivityChannelSelect.class).putExtra("ed", chans(3)));
		FastSearchListView lv = (FastSearchListView) act.findViewById(R.id.content_list_view);
		drawn(lv);
		// a touch on the index bar's 4th letter (I of B E F I K O P S)
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lv.getWidth() - 2, lv.getHeight() * 3.5f / 8, 0));
		settle();
		assertEquals("Info24", ((Channel) lv.getAdapter().getItem(lv.getFirstVisiblePosition())).name);
		String shown = drawn(lv);
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, lv.getWidth() - 2, lv.getHeight() * 3.5f / 8, 0));
		// Thirty seconds of looper time let the letter shown by the touch go away after the finger
		// is lifted.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(30));
		assertNotEquals(shown, drawn(lv)); // the letter hidden
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lv.getWidth() - 2, lv.getHeight() * 3.5f / 8, 0));
		assertEquals(shown, drawn(lv)); // and shown again

		((EditText) act.findViewById(R.id.top_search)).setText("kana");
		assertEquals(asList("Kanał Dwa", "Kanał Jeden"), names(lv.getAdapter()));
		((EditText) act.findViewById(R.id.top_search)).setText("zzz");
		drawn(lv); // no match: the bar is drawn without letters, and nothing throws
		// A touch on an empty index bar must be ignored without throwing.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lv.getWidth() - 2, 10, 0));
		((EditText) act.findViewById(R.id.top_search)).setText("");

		// a tap on a row, left of the index bar, ticks it
		lv.setSelection(names(lv.getAdapter()).indexOf("Sport Arena"));
		settle();
		View row = find(lv, "Sport Arena");
		// The row is climbed to the list's direct child, so its top is in the list's coordinates.
		while (row.getParent() != lv)
			row = (View) row.getParent();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, row.getTop() + row.getHeight() / 2f, 0));
		settle();
		act.onClickBack(null);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// Each id is preceded by a comma: the tapped channel 8, then channel 3 passed in "ed".
		assertEquals(",8,3", shadowOf(act).getResultIntent().getStringExtra("result"));
	}

	/** Logs in on the login screen, which stores the credentials the sync uses. */
	static void login() throws Exception {
		ActivityLoginOAUTH act = Robolectric.setupActivity(ActivityLoginOAUTH.class);
		((EditText) act.findViewById(R.id.input_email)).setText("anna.nowak@example.pl");
		((EditText) act.findViewById(R.id.input_pass)).setText("tajne456");
		act.findViewById(R.id.buttonLogin).performClick();
		settle();
		assertTrue(AppClass.getAppSettings().isLoggedIn());
	}

	/** Chooses get (0) or put (1) in the sync menu; the toast then says how it went. */
	static void sync(ActivityChannelListEdit act, int choice, int toast) throws Exception {
		act.onClickSync(act.findViewById(R.id.listview));
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Descends through first children to the popup's ListView.
		while (!(menu instanceof ListView))
			menu = ((ViewGroup) menu).getChildAt(0);
		((ListView) menu).performItemClick(null, choice, choice);
		settle();
		assertEquals(act.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncWithTheAccount() throws Exception {
		login();
		ActivityChannelListEdit act = edit(newList("Moja", 4, 8, 12));
		sync(act, 1, R.string.sncSend);

		// another install: no lists, logged in anew
		for (FavList l : db.getLists())
			db.deleteList(l.listId);
		// Null values clear the stored login before logging in again.
		AppClass.getAppSettings().saveLogin(null, null, null, null, act);
		login();
		// An empty list fetched with get is filled with the channels sent above, 4, 8 and 12, in
		// their order.
		act = edit(newList("", new int[0]));
		sync(act, 0, R.string.sncGot);
		assertEquals(asList("Info24", "Sport Arena", "Odkrywcy"), names(dslv(act).getAdapter()));

		// a login the server refuses
		db.saveCredentials("anna.nowak@example.pl", "zle", act);
		sync(act, 0, R.string.syncErr);
	}

	@Test
	public void firstListIsShownWithItsNumbers() throws Exception {
		FavList a = newList("A", 1, 2), b = newList("B", 9, 8);
		// The first list added becomes the current one.
		assertEquals(a.listId, db.currentListId);
		ActivityChannelListEdit act = edit(b);
		number(act, 0, "7");
		// The number 7 is already used in this list, so it is refused and channel 8 keeps tier 0.
		number(act, 1, "7"); // taken: refused
		assertTrue(shows(act, act.getString(R.string.err_sameNumber2)));
		assertEquals(0, db.getChannel(8).tier);
		number(act, 1, "3");
		// Sorting by number puts 3 (channel 8) before 7 (channel 9).
		act.onSortOtherClick(null);
		assertEquals(asList("Sport Arena", "Sport Extra"), names(dslv(act).getAdapter()));
		act.onClickBack(null);

		// Saving b first makes b current, so getChannels(true) returns b's channels.
		db.saveLists(new ArrayList<>(asList(b, a)));
		assertEquals(asList("Sport Arena", "Sport Extra"), names(db.getChannels(true)));
		assertEquals(7, db.getChannel(9).position);
		db.saveFavListChannels(chans(9), b.listId, false);
		// Saving the list's channels again keeps the number already given to channel 9.
		assertEquals(7, db.loadFavListChannels(b.listId, true, true).get(0).tier);
		// Deleting the current list makes a current again and resets channel 9's position to 0.
		db.deleteList(b.listId);
		assertEquals(a.listId, db.currentListId);
		assertEquals(0, db.getChannel(9).position);
	}
}
