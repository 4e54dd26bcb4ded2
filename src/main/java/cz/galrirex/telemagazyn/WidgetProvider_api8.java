/*
 * Drives an app widget that shows one programme at a time from a list of programme ids, with
 * arrows to step through it. Data refreshes are handed to UpdateService, new ids arrive through
 * WIDGET_REFRESH_UI, and arrow taps move a shared index. Rendering runs on one worker
 * HandlerThread, which loads programmes from the database when needed, builds the RemoteViews and
 * pushes them to every instance of the widget. The ids, loaded programmes, index, worker and
 * last-update time are static, so they outlive the provider object that handled one broadcast.
 */
package cz.galrirex.telemagazyn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.RemoteViews;

import cz.galrirex.telemagazyn.model.BaseModel;
import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.DailyHit;
import cz.galrirex.telemagazyn.model.Emise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class WidgetProvider_api8 extends AppWidgetProvider {

	/**
	 * Cached ids in display order, from a WIDGET_REFRESH_UI broadcast or, when empty, from the
	 * emIDS preference.
	 */
	private static String[] emiseIds;
	// Read by the arrow taps on the main thread while the worker thread loads a new list.
	private static volatile List<Emise> emises;
	/**
	 * Position of the shown programme in emises; set back to 0 when a new fetch is started.
	 */
	private static volatile int emiseIndex = 0;
	private static HandlerThread workerThread;
	private static Handler workerHandler;
	/**
	 * Must be set before refreshWidgets, which reads the region and hasSettings from it.
	 */
	private AppSettings settings;
	/**
	 * Time the last id list arrived; zero in a new process, so the first onUpdate there fetches
	 * when settings exist.
	 */
	private static long lastUpdate;
	private TimeZone timeZone;

	@SuppressWarnings("ConstantConditions")
	private void updateTimeZone(Context context)
	{
		// A missing zone leaves both the model default and the cached zone unchanged.
		final TimeZone tz = Alarm.loadTimeZone(context);
		if(tz != null)
		{
			BaseModel.setDefaultTimeZone(tz);
			timeZone = tz;
		}
	}

	private void stopWorker()
    {
        try
        {
            quitWorker();
        }
        catch (Exception e)
        {
        }
    }

	@SuppressWarnings("ConstantConditions")
	private void refreshWidgets(final Context context, final AppWidgetManager wm, final boolean reload, final boolean busy)
	{
		ensureWorkerThread();

		final AppDbHelper dbh;
		final Database db;

		// Reuses the app's open database; otherwise opens a helper here on the settings' region,
		// which the posted task closes after rendering.
		if(AppClass.isDatabaseOpen())
		{
			dbh = null;
			db = AppClass.dataStore;
		}
		else
		{
			dbh = new AppDbHelper(context);
			db = new Database();
			db.setDatabase(dbh.getReadableDatabase());
			dbh.attachDatabase(dbh.getReadableDatabase());
			db.region = settings.regionId;
			db.reload();
			db.setRegion(db.region);
		}

		workerHandler.removeMessages(0);
		workerHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// New ids alone do not replace the list: it is reloaded only when asked or
					// when nothing is loaded.
					if(reload || emises == null || emises.isEmpty())
					{
						loadEmises(context, db);
					}
					// Without saved settings the view shows only the category prompt.
					final RemoteViews cv = buildViews(context, busy, !settings.hasSettings(context), db);
					final AppWidgetManager m = wm == null ? AppWidgetManager.getInstance(context) : wm;
					// Updating by ComponentName redraws every placed instance of this widget.
					m.updateAppWidget(new ComponentName(context, WidgetProvider_api8.class), cv);
				}
				catch(Exception e)
				{
				}
				// Reached even when rendering threw, since that catch is above; the app's own
				// database is not closed here.
				if(dbh != null)
				{
					try
					{
						dbh.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		});
	}

	private void loadEmises(Context context, Database db)
	{
		List<Emise> loaded = null;
		try
		{
			// Ids restored from preferences come from a Set, so their order is its iteration
			// order, not the order they were sent in.
			if(emiseIds == null || emiseIds.length == 0)
			{
				final Set<String> ids = MainActivity.getPrefs(context).getStringSet("emIDS", null);
				if(ids != null)
				{
					emiseIds = new String[ids.size()];
					int ii = 0;
					for(String id : ids)
					{
						emiseIds[ii++] = id;
					}
				}
			}
			if(emiseIds != null)
			{
				loaded = db.getEmisesByIds(Arrays.asList(emiseIds));
				// Built aside and then published whole, so the arrows never see a half-built list.
				final List<Emise> list = new ArrayList<Emise>();
				// keep the order of the stored ids, unmatched emises go last
				for(String id : emiseIds)
				{
					Emise mem = null;
					for(Emise m : loaded)
					{
						if(id.equals(m.emissionId))
						{
							mem = m;
							break;
						}
					}
					if(mem != null)
					{
						loaded.remove(mem);
						list.add(mem);
					}
				}
				if(!loaded.isEmpty())
					list.addAll(loaded);
				emises = list;
			}
			// The hit titles are rebuilt from scratch on each load, so titles from the previous
			// load do not linger; a failed query leaves them as they were.
			final List<DailyHit> hits = db.getHits(new Database.DateRange(1), true);
			db.hitTitles.clear();
			for(DailyHit d : hits)
			{
				db.hitTitles.add(d.programName);
			}
		}
		catch(Exception e)
		{
		}
	}

	@SuppressWarnings("ConstantConditions")
	protected RemoteViews buildViews(Context context, boolean busy, boolean noSel, final Database db) {
		updateTimeZone(context);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_item);

		// The four PendingIntents share request code 0 but differ in action or target class, so
		// each button keeps its own intent.
		Intent ldIntent = new Intent(context, WidgetProvider_api8.class);
		ldIntent.setAction("tlm.up");
		views.setOnClickPendingIntent(R.id.widget_button_prev,
				PendingIntent
						.getBroadcast(context, 0, ldIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));
		ldIntent = new Intent(context, WidgetProvider_api8.class);
		ldIntent.setAction("tlm.down");
		views.setOnClickPendingIntent(R.id.widget_button_next,
				PendingIntent
						.getBroadcast(context, 0, ldIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

		ldIntent = new Intent(context, WidgetProvider_api8.class);
		ldIntent.setAction("WIDGET_REFRESH_DATA");
		views.setOnClickPendingIntent(R.id.widget_content_nodata,
				PendingIntent
						.getBroadcast(context, 0, ldIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));

		// Opens the genre picker in a new task, clearing any earlier one.
		ldIntent = new Intent(context, WidgetDialogActivity.class);
		ldIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		views.setOnClickPendingIntent(
				R.id.widget_content_selcat,
				PendingIntent.getActivity(context, 0, ldIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		try
		{
			// Wraps a stale index into range: index 5 over 3 programmes shows the third. An empty
			// list makes the modulo throw and a null list makes get throw; the catch then skips
			// the programme fields and the count check below shows the no-data panel.
			if(emises != null)
				emiseIndex = emiseIndex % emises.size();
			final Emise e = emises.get(emiseIndex);
			BroadcastDetail detail = db.getBroadcastDetail(e.broadcastId, e.episodeNumber, e.seasonNumber);
			// A programme whose detail is not stored is shown from its broadcast.
			if(detail == null)
				detail = new BroadcastDetail(e.broadcast, e);
			ldIntent = new Intent(context, WidgetProvider_api8.class);
			// The programme id rides in the action, after the 11-character tlm.launch_ prefix that
			// onReceive strips.
			ldIntent.setAction("tlm.launch_"
					+ e.emissionId);
			views.setOnClickPendingIntent(
					R.id.widget_content,
					PendingIntent
							.getBroadcast(context, 0, ldIntent,
									PendingIntent.FLAG_UPDATE_CURRENT));

			if(timeZone == null)
				timeZone = TimeZone.getDefault();
			final Calendar calendar = Calendar.getInstance(timeZone);
			calendar.setTimeInMillis(e.startTime);

			// Start hour picks one of four labels: 0–5 dat_r0, 6–11 dat_r1, 12–17 dat_r2, 18–23
			// dat_r3; a 14:30 start shows dat_r2.
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			if (hour < 6) {
				views.setTextViewText(R.id.time,
						context.getString(R.string.dat_r0));
			} else if (hour < 12) {
				views.setTextViewText(R.id.time,
						context.getString(R.string.dat_r1));
			} else if (hour < 18) {
				views.setTextViewText(R.id.time,
						context.getString(R.string.dat_r2));
			} else {
				views.setTextViewText(R.id.time,
						context.getString(R.string.dat_r3));
			}
			views.setTextViewText(R.id.title, detail.title);
			views.setTextViewText(R.id.subtitle, detail.getDisplayType(db));
			final boolean hit = db.isHit(e.broadcastId);
			// Only one tag is shown, and a hit outranks a premiere, which outranks a live flag; any
			// other programme has its tag hidden.
			if (hit || e.isPremiere() || e.isLive()) {
				views.setViewVisibility(R.id.tag_flag0, View.VISIBLE);
				if (hit) {
					views.setTextViewText(R.id.tag_flag0,
							context.getString(R.string.flag_hit));
					views.setTextColor(R.id.tag_flag0,
							context.getResources().getColor(R.color.flag_hit));
				} else if (e.isPremiere()) {
					views.setTextViewText(R.id.tag_flag0,
							context.getString(R.string.flag_prem));
					views.setTextColor(
							R.id.tag_flag0,
							context.getResources().getColor(R.color.flag_prem));
				} else if (e.isLive()) {
					views.setTextViewText(R.id.tag_flag0,
							context.getString(R.string.flag_live));
					views.setTextColor(
							R.id.tag_flag0,
							context.getResources().getColor(R.color.flag_live));
				}
			} else {
				views.setViewVisibility(R.id.tag_flag0, View.INVISIBLE);
			}
			views.setImageViewBitmap(
					R.id.bg_image,
					loadBitmap(AppClass.fixUrl(db.getPhotoKey(detail)), db));
			views.setImageViewBitmap(R.id.logo,
					loadBitmap(db.getChannel(e.channelId).logo, db));

		} catch (Exception e) {
		}
		if (noSel) {
			views.setViewVisibility(R.id.widget_content, View.GONE);
			views.setViewVisibility(R.id.widget_content_nodata, View.GONE);
			views.setViewVisibility(R.id.widget_content_selcat, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.widget_content_selcat, View.GONE);

			// Arrows past either end are drawn transparent but stay clickable; onReceive ignores
			// those taps.
			if (emiseIndex > 0) {
				views.setImageViewResource(R.id.widget_button_prev,
						R.drawable.w_arr_l);
			} else {
				views.setImageViewResource(R.id.widget_button_prev,
						R.drawable.transparent);
			}

			if (emiseIndex < (getEmiseCount() - 1)) {
				views.setImageViewResource(R.id.widget_button_next,
						R.drawable.w_arr_r);
			} else {
				views.setImageViewResource(R.id.widget_button_next,
						R.drawable.transparent);
			}

			// noSel is reused to mean the no-data panel: shown while busy or when no programmes
			// are held.
			noSel = busy || (getEmiseCount() == 0);
			views.setViewVisibility(R.id.widget_content_nodata,
					noSel ? View.VISIBLE : View.GONE);
			views.setViewVisibility(R.id.widget_content, noSel ? View.GONE
					: View.VISIBLE);

			// Busy swaps the message for the spinner; INVISIBLE keeps the message's space so the
			// panel keeps its size.
			if (busy) {
				views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
				views.setViewVisibility(R.id.no_data_text, View.INVISIBLE);
			} else {
				views.setViewVisibility(R.id.widget_progress, View.GONE);
				views.setViewVisibility(R.id.no_data_text, View.VISIBLE);
			}
		}
		return views;
	}

	/**
	 * Starts a new thread after quitWorker or if the old one died; the handler is bound to its
	 * looper, so posted renders run off the main thread.
	 */
	public synchronized void ensureWorkerThread() {
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new HandlerThread("Widget");
			workerThread.start();
			workerHandler = new Handler(workerThread.getLooper());
		}
	}

	/**
	 * Returns null when reading or decoding the cached image throws.
	 */
	public Bitmap loadBitmap(String path, final Database db) {
		Bitmap bmp = null;
		try {
			bmp = BitmapUtils.decodeBitmap(db.getCachedImage(AppClass.fixUrl(path), 0L));
		} catch (Throwable t) {
		}
		return bmp;
	}

	public int getEmiseCount() {

		return emises == null ? 0 : emises.size();
	}

	public synchronized void quitWorker() {
		if (workerThread != null) {
			try {
				// Runnables already queued still run, so each closes the helper it opened.
				workerThread.quitSafely();
				// Nulling both lets the next ensureWorkerThread start a fresh thread.
				workerThread = null;
				workerHandler = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		stopWorker();
		// Removing a widget drops the stored ids and genre choice; onDisabled drops only the ids.
		MainActivity.getPrefs(context).edit().remove("emIDS").remove("widgetg").apply();
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		stopWorker();
		MainActivity.getPrefs(context).edit().remove("emIDS").apply();
		super.onDisabled(context);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onEnabled(Context context) {
		try
		{
			super.onEnabled(context);
			emiseIndex = 0;
			// A fetch is started when fewer than 10 programmes are held, which includes a new
			// process holding none.
			if (getEmiseCount() < 10) {
				emiseIndex = 0;
				final Intent i = new Intent(context, UpdateService.class);
				i.setAction("lp");
				context.startService(i);
			}
		}
		catch(Exception e)
		{
		}
		// Counted in its own try so a failed service start does not skip the count.
		try
		{
			final SharedPreferences prefs = MainActivity.getPrefs(context);
			int i = prefs.getInt("widgetEnabledCount", 0);
			prefs.edit().putInt("widgetEnabledCount", ++i).apply();
		}
		catch(Exception e)
		{
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			settings = new AppSettings(true, context);
			boolean reload = false;
			String action = intent.getAction();
			boolean busy = false;
			boolean doUpdate = true;
			// A null action makes this test throw; the catch skips straight to super.onReceive.
			if (action.equals("WIDGET_SHOW_BUSY")) {
				reload = false;
				busy = true;
			} else if (action
					.equals("WIDGET_REFRESH_DATA")
					|| AppWidgetManager.ACTION_APPWIDGET_UPDATE
					.equals(intent.getAction())) {
				// A data refresh only resets the index and starts UpdateService; nothing is
				// rendered here.
				emiseIndex = 0;

				final Intent i = new Intent(context, UpdateService.class);
				i.setAction("lp");
				context.startService(i);
				reload = false;
				busy = false;
				doUpdate = false;
			} else if(action.startsWith("tlm.launch"))
			{
				final String id = intent.getAction().substring(11);
				final Intent launch = new Intent(context, MainActivity.class);
				launch.setAction("tlm2.SHOW_PROGRAMME");
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launch.putExtra("tlm2.prog_id", id);
				launch.putExtra("WIDGET_REFRESH_DATA",
						"WIDGET_REFRESH_DATA");
				context.startActivity(launch);
				doUpdate = false;
			}
			else if (action.equals("tlm.up")) {
				// Taps that would step past either end cause no render; valid steps are counted
				// under widgetLeftCount or widgetRightCount.
				if (getEmiseCount() > 0 && emiseIndex > 0) {
					emiseIndex--;
					try
					{
						final SharedPreferences prefs = MainActivity.getPrefs(context);
						int i = prefs.getInt("widgetLeftCount", 0);
						prefs.edit().putInt("widgetLeftCount", ++i).apply();
					}
					catch(Exception e)
					{
					}
				} else {
					doUpdate = false;
				}
			} else if (action.equals("tlm.down")) {
				if (getEmiseCount() > 0 && emiseIndex < (getEmiseCount() - 1)) {
					emiseIndex++;
					try
					{
						final SharedPreferences prefs = MainActivity.getPrefs(context);
						int i = prefs.getInt("widgetRightCount", 0);
						prefs.edit().putInt("widgetRightCount", ++i).apply();
					}
					catch(Exception e)
					{
					}
				} else {
					doUpdate = false;
				}
			} else if (action.equals("WIDGET_REFRESH_UI")) {
				// er asks for a reload; a non-empty ed replaces the cached ids, stores them as a
				// set under emIDS and stamps lastUpdate, while an empty or missing ed keeps the
				// old ids.
				reload = intent.getBooleanExtra("er", false);
				if (intent.hasExtra("ed")) {
					final String[] ids = intent.getStringArrayExtra("ed");
					if (ids != null && ids.length > 0) {
						emiseIds = ids;
						final HashSet<String> set = new HashSet<String>(Arrays.asList(ids));
						final SharedPreferences prefs = MainActivity.getPrefs(context);
						prefs.edit().putStringSet("emIDS", set).apply();
						lastUpdate = System.currentTimeMillis();
					}
				}

			} else {
				doUpdate = false;
			}
			if (doUpdate)
				refreshWidgets(context, null, reload, busy);
		}
		catch(Exception e)
		{
		}
		// AppWidgetProvider dispatches the standard widget actions to onUpdate, onEnabled,
		// onDeleted and onDisabled here, so an APPWIDGET_UPDATE both starts the service above and
		// reaches onUpdate.
		super.onReceive(context, intent);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {

		try
		{
			settings = new AppSettings(true, context);
			// With settings present and no id list within BitmapUtils.toMillis(60.0), a fetch
			// replaces the render; otherwise the widget is redrawn from what is held.
			if(settings.hasSettings(context) && (System.currentTimeMillis() - lastUpdate > BitmapUtils.toMillis(60.0)))
			{
				emiseIndex = 0;
				final Intent i = new Intent(context, UpdateService.class);
				i.setAction("lp");
				context.startService(i);
				return;

			}
			refreshWidgets(context, appWidgetManager, false, false);
		}
		catch(Exception e)
		{
		}
	}

}
