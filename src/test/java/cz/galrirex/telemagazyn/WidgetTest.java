package cz.galrirex.telemagazyn;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, its update service and its genre picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/** The home screen's part: a provider-wide update reaches every widget of that provider. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Passes a provider-wide update on to each widget of that provider, so getViewFor(id)
			// shows what the widget sent.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	StubServer server;
	ShadowAppWidgetManager host;

	@Before
	public void setUp() throws Exception {
		server = StartRunner.startServer();
		host = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Delivers the broadcasts and lets the widget's worker thread draw. */
	static void settle() {
		// Three passes, because work delivered on the main looper can post to the "Widget" thread
		// and back again. A thread that has ended is skipped.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper();
			for (Looper l : ShadowLooper.getAllLoopers())
				if ("Widget".equals(l.getThread().getName()) && l.getThread().isAlive())
					shadowOf(l).idle();
		}
	}

	/** Runs the update service for each start the widget asked for, as the system would. */
	void runServices() {
		Intent start;
		int runs = 0;
		// Every start must be the update service with action "lp". It is handled inline, and at
		// least one start is required.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
			assertEquals("lp", start.getAction());
			Robolectric.buildService(UpdateService.class, start).create().get().onHandleIntent(start);
			settle();
			runs++;
		}
		assertTrue(runs > 0);
	}

	/** Sends the broadcast behind a widget view's tap. */
	void tap(String action) throws Exception {
		// FLAG_NO_CREATE returns only a PendingIntent the widget has already registered for this
		// action. Otherwise it returns null and send throws.
		PendingIntent.getBroadcast(app, 0, new Intent(app, WidgetProvider_api8.class).setAction(action),
				PendingIntent.FLAG_NO_CREATE).send();
		settle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int arrow(View root, int id) {
		// The resource the arrow's drawable came from.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The film programmes of the next 12 hours, in the order the service lists them. */
	static List<Emise> films() {
		Database db = AppClass.getDatabase();
		// Must match the service's list: film only, from now to 12 hours ahead, on the channels
		// from getChannels(false).
		Database.DateRange dr = new Database.DateRange(0);
		dr.from = new Date();
		dr.to = new Date(dr.from.getTime() + BitmapUtils.hoursToMillis(12));
		return db.getProgrammes(dr, db.getChannels(false), Collections.singletonList("film"));
	}

	@Test
	public void newWidgetOffersTheGenrePickerAndSavesTheChoice() throws Exception {
		// With no saved choice, the widget shows the genre prompt instead of a card.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("widgetg").commit();
		int id = host.createWidget(WidgetProvider_api8.class, R.layout.widget_item);
		runServices();
		View widget = host.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_selcat).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_content).getVisibility());

		widget.findViewById(R.id.widget_content_selcat).performClick();
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetDialogActivity.class.getName(), pick.getComponent().getClassName());
		WidgetDialogActivity dialog = Robolectric.buildActivity(WidgetDialogActivity.class, pick).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.content_list_view);
		// One extra row for "all" at position 0.
		assertEquals(AppClass.getDatabase().getGenres().size() + 1, list.getAdapter().getCount());
		// Row 0 with nothing ticked leaves nothing selected, so OK shows the toast and keeps the
		// dialog open.
		list.performItemClick(null, 0, 0);
		dialog.findViewById(R.id.button).performClick();
		assertEquals(app.getString(R.string.selectSome), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		int film = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("film".equals(((Genre) list.getAdapter().getItem(i)).genreId))
				film = i;
		View row = list.getAdapter().getView(film, null, list);
		list.performItemClick(row, film, 0);
		dialog.findViewById(R.id.button).performClick();
		assertTrue(dialog.isFinishing());
		// Saved as ids, each followed by a comma.
		assertEquals("film,", MainActivity.getPrefs(app).getString("widgetg", null));

		// Delivers what the dialog sent before the services run.
		settle();
		runServices();
		widget = host.getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.widget_content_selcat).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content).getVisibility());
		assertEquals(films().get(0).broadcast.title, text(widget, R.id.title));
	}

	@Test
	public void updateShowsProgrammeCardsAndTheArrowsStopAtTheEnds() throws Exception {
		MainActivity.getPrefs(app).edit().putString("widgetg", "film,").commit();
		int id = host.createWidget(WidgetProvider_api8.class, R.layout.widget_item);
		runServices();
		List<Emise> films = films();
		assertTrue(films.size() >= 2);
		View widget = host.getViewFor(id);
		// On the first card the back arrow is blank, and tapping up keeps the first card.
		assertEquals(R.drawable.transparent, arrow(widget, R.id.widget_button_prev));
		tap("tlm.up");
		assertEquals(films.get(0).broadcast.title, text(host.getViewFor(id), R.id.title));

		Database db = AppClass.getDatabase();
		for (int i = 0; i < films.size(); i++) {
			widget = host.getViewFor(id);
			Emise e = films.get(i);
			assertEquals(e.broadcast.title, text(widget, R.id.title));
			assertEquals("film", e.broadcast.genre);
			assertNotNull(((ImageView) widget.findViewById(R.id.logo)).getDrawable());
			assertTrue(text(widget, R.id.time).matches(app.getString(R.string.dat_r0) + "|" + app.getString(R.string.dat_r1)
					+ "|" + app.getString(R.string.dat_r2) + "|" + app.getString(R.string.dat_r3)));
			// Hit takes precedence over premiere, and premiere over live.
			String flag = db.isHit(e.broadcastId) ? app.getString(R.string.flag_hit)
					: e.isPremiere() ? app.getString(R.string.flag_prem) : e.isLive() ? app.getString(R.string.flag_live) : null;
			if (flag != null)
				assertEquals(flag, text(widget, R.id.tag_flag0));
			else // an HD-only programme too
				assertEquals(View.INVISIBLE, widget.findViewById(R.id.tag_flag0).getVisibility());
			// After the last card this taps down once more, which must keep the last card, as
			// checked below.
			tap("tlm.down");
		}
		widget = host.getViewFor(id);
		assertEquals(films.get(films.size() - 1).broadcast.title, text(widget, R.id.title));
		assertEquals(R.drawable.transparent, arrow(widget, R.id.widget_button_next));
		assertEquals(R.drawable.w_arr_l, arrow(widget, R.id.widget_button_prev));
		tap("tlm.up");
		assertEquals(films.get(films.size() - 2).broadcast.title, text(host.getViewFor(id), R.id.title));
	}

	@Test
	public void tappingTheCardOpensTheAppOnThatProgramme() throws Exception {
		MainActivity.getPrefs(app).edit().putString("widgetg", "film,").commit();
		host.createWidget(WidgetProvider_api8.class, R.layout.widget_item);
		runServices();
		Emise first = films().get(0);
		tap("tlm.launch_" + first.emissionId);

		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("tlm2.SHOW_PROGRAMME", launch.getAction());
		// The set is static and outlives each test.
		AppClass.openedPrograms.clear(); // earlier tests in this JVM may have opened it
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityBroadcastPage.class.getName(), opened.getComponent().getClassName());
		assertEquals(first.emissionId, ((Emise) opened.getExtras().get("ed")).emissionId);
	}

	@Test
	public void savedGenresAreTickedWhenThePickerOpensAgain() throws Exception {
		AppClass.getDatabase().refresh(true, app);
		MainActivity.getPrefs(app).edit().putString("widgetg", "film,sport,").commit();
		// "film,sport," reads as two ids, and an empty string reads as no ids, yet it still counts
		// as a saved setting.
		assertEquals(java.util.Arrays.asList("film", "sport"), new AppSettings(true, app).getSelectedIds(app));
		WidgetDialogActivity dialog = Robolectric.buildActivity(WidgetDialogActivity.class).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.content_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Genre g = (Genre) list.getAdapter().getItem(i);
			assertEquals(g.genreId, g.genreId.equals("film") || g.genreId.equals("sport"), g.selected);
		}
		MainActivity.getPrefs(app).edit().putString("widgetg", "").commit();
		assertTrue(new AppSettings(true, app).getSelectedIds(app).isEmpty());
		assertTrue(new AppSettings(true, app).hasSettings(app));
	}

	@Test
	public void busyBroadcastShowsTheSpinnerInPlaceOfTheCard() throws Exception {
		MainActivity.getPrefs(app).edit().putString("widgetg", "").commit();
		int id = host.createWidget(WidgetProvider_api8.class, R.layout.widget_item);
		// Sent directly, with no service run, so the spinner and the no-data view replace the
		// card.
		app.sendBroadcast(new Intent("WIDGET_SHOW_BUSY"));
		settle();
		View widget = host.getViewFor(id);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_progress).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_content_nodata).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.widget_content).getVisibility());
	}
}
