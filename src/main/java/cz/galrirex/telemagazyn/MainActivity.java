package cz.galrirex.telemagazyn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.mikepenz.materialdrawer.model.PrimaryFooterDrawerItem;

import cz.galrirex.telemagazyn.model.Article;
import cz.galrirex.telemagazyn.model.BaseModel;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The launcher: does the start-up work (time zone, billing, trackers, overlay ad), shows the
 * channel list and a navigation panel with the app's screens and, in its footer, the three night
 * modes. Reminder and widget taps ("tlm2.SHOW_PROGRAMME") open their programme.
 */
public class MainActivity extends BaseActivity {

	/** Screen names sent to the audience measurement. */
	public enum ScreenName { ListaOdcinkow, ListaEmisji, ProgramStacji, EkranGaleriiZdjec, EkranRejestracji, EkranProduktu, EkranAudycji }

	static final int TASK_CHANNELS = 1;
	static final int TASK_ARTICLES = 2;

	/**
	 * The screens the navigation lists, by name and activity. A screen joins here when it comes
	 * into the build.
	 */
	static final int[] NAV_NAMES = { R.string.nav_program, R.string.nav_login, R.string.nav_register, R.string.nav_purchase, R.string.nav_search, R.string.nav_articles, R.string.nav_timezone, R.string.nav_lists };
	/**
	 * Indexed by the position of the list built from NAV_NAMES, so both arrays must keep the same
	 * order and length.
	 */
	static final Class<?>[] NAV_SCREENS = { MainActivity.class, ActivityLoginOAUTH.class, ActivityRegister.class, ActivityPurchase.class, ActivitySearch.class, ActivityArticle.class, ActivityTZPick.class, ActivityChannelListsEdit.class };

	/** Footer rows: night modes 0 (system), 1 (light), 2 (dark), in AppClass.setNightMode order. */
	static final int[] NIGHT_MODE_NAMES = { R.string.nm_system, R.string.nm_light, R.string.nm_dark };

	private View navPanel;
	private GuideAdapter channelAdapter;

	/** The guide reads the programmes of this many hours from the chosen time. */
	static final float GUIDE_HOURS = 12;

	/**
	 * Every channel loaded; channelAdapter holds those that pass genreFilter.
	 */
	private final ArrayList<Channel> guideChannels = new ArrayList<>();
	private final ArrayList<Genre> genres = new ArrayList<>();
	/** The chosen genre, null for all. */
	private List<Genre> genreFilter;

	/**
	 * Which day and time the guide screens show. dayIndex counts days from today (-1: no day
	 * chosen); with followNow the base is the current time, otherwise baseTime.
	 */
	public static class TimeNavInfo implements Parcelable {
		public int dayIndex;
		public long baseTime;
		public boolean followNow = true;

		public TimeNavInfo() {
		}

		/** The base time moved by dayIndex days. */
		public long timeMillis() {
			final long base = followNow ? System.currentTimeMillis() : baseTime;
			// Long arithmetic: as an int, days times 86400000 would pass 2,147,483,647 beyond 24
			// days. Days are fixed 24-hour steps, e.g. dayIndex 2 adds 172,800,000 ms.
			return base + dayIndex * 86400000L;
		}

		/**
		 * Reads in writeToParcel's order: int, long, int.
		 */
		protected TimeNavInfo(Parcel in) {
			dayIndex = in.readInt();
			baseTime = in.readLong();
			followNow = in.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(dayIndex);
			dest.writeLong(baseTime);
			dest.writeInt(followNow ? 1 : 0);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<TimeNavInfo> CREATOR = new Creator<TimeNavInfo>() {
			@Override
			public TimeNavInfo createFromParcel(Parcel in) {
				return new TimeNavInfo(in);
			}

			@Override
			public TimeNavInfo[] newArray(int size) {
				return new TimeNavInfo[size];
			}
		};
	}

	/** The app's own preferences (time zone "TZID", widget settings). */
	public static SharedPreferences getPrefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static boolean isDarkTheme() {
		// Before the application object exists the light theme is assumed.
		return AppClass.instance != null && AppClass.isNightMode();
	}

	/**
	 * The dark theme's variant of a drawable or colour: the resource of the same type named with
	 * "_night" appended, where one exists; otherwise the resource itself.
	 */
	public static int themedResource(int resId) {
		if (!isDarkTheme()) {
			return resId;
		}
		try {
			final Resources res = AppClass.instance.getResources();
			// e.g. colour "nav_bg" becomes colour "nav_bg_night" of the same package;
			// getIdentifier gives 0 when there is none.
			final int night = res.getIdentifier(res.getResourceEntryName(resId) + "_night",
					res.getResourceTypeName(resId), res.getResourcePackageName(resId));
			return night != 0 ? night : resId;
		} catch (Resources.NotFoundException e) {
			return resId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null zone means none was saved, so the device's zone is used.
		final TimeZone zone = Alarm.loadTimeZone(this);
		defaultTimeZone = zone != null ? zone : TimeZone.getDefault();
		// Set before any time below is formatted.
		BaseModel.setDefaultTimeZone(defaultTimeZone);

		final AppClass app = AppClass.instance;
		// One BillingProcessor for the process; a recreated activity reuses it.
		if (app.bpBilling == null) {
			app.bpBilling = new BillingProcessor(app, "YOUR_BILLING_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
				@Override
				public void onBillingError(int errorCode, Throwable error) {
					Toast.makeText(AppClass.instance, R.string.purchase_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Read again in onResume, as a purchase can change it.
		AppClass.adsDisabled = app.hasFeature(ExtraType.AdFreeMonth);
		app.initTrackers(app.hasPremium());
		app.loadOverlayAd();
		AppClass.toggleMobience(true, this);

		setContentView(R.layout.tab_main);
		setMenuTitleResource(R.string.nav_program);
		buildNavigation();

		final ListView list = (ListView) findViewById(R.id.channel_list);
		list.setEmptyView(findViewById(R.id.channel_list_empty));
		channelAdapter = new GuideAdapter();
		list.setAdapter(channelAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The channel's week opens on the chosen day, at the chosen time of day.
				final long time = AppClass.timeNavInfo.timeMillis();
				final TimeNavInfo tni = new TimeNavInfo();
				// Splits the time into days from today (never below 0) and the same time moved
				// back by that many days: two days ahead at 20:00 gives dayIndex 2 and baseTime
				// today 20:00.
				tni.dayIndex = Math.max(0, dayOffset(time));
				tni.baseTime = time - tni.dayIndex * 86400000L;
				startActivity(new Intent(MainActivity.this, ActivityWeekList.class)
						.putExtra("channel", channelAdapter.getItem(position)).putExtra("tni", tni));
			}
		});
		((Spinner) findViewById(R.id.genre_filter)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the "all genres" label, so genre n sits at position n + 1.
				genreFilter = position > 0 ? Collections.singletonList(genres.get(position - 1)) : null;
				showGuide();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Only the first load brings the stored guide up to date.
		loadChannels(true);

		// Recreated (e.g. for a new night mode), the activity does not open the programme again.
		if (savedInstanceState == null) {
			// A recreated activity has a saved state, so a reminder or widget tap opens its
			// programme once.
			app.handleShowProgramme(getIntent(), this);
		}
	}

	private void buildNavigation() {
		navPanel = findViewById(R.id.nav_panel);
		navPanel.setBackgroundResource(themedResource(R.color.nav_bg));

		final ArrayList<String> names = new ArrayList<>();
		for (final int name : NAV_NAMES) {
			names.add(getString(name));
		}
		final ListView navList = (ListView) findViewById(R.id.nav_list);
		navList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				navPanel.setVisibility(View.GONE);
				if (NAV_SCREENS[position] == ActivityArticle.class) {
					openArticles();
					return;
				}
				// The picker hands the zone chosen to the callback it finds under "ed"
				if (NAV_SCREENS[position] == ActivityTZPick.class)
					AppClass.getGlobalMap().put("ed", timeZoneCallback);
				// The row for this screen only closes the panel.
				if (NAV_SCREENS[position] != MainActivity.class) {
					final Intent intent = new Intent(MainActivity.this, NAV_SCREENS[position]);
					// The purchase screen shows one feature ("kfi"): from here, the ad-free one
					if (NAV_SCREENS[position] == ActivityPurchase.class)
						intent.putExtra("kfi", ExtraType.AdFreeMonth.ordinal());
					startActivity(intent);
				}
			}
		});

		final ViewGroup footer = (ViewGroup) findViewById(R.id.nav_footer);
		for (int mode = 0; mode < NIGHT_MODE_NAMES.length; mode++) {
			final PrimaryFooterDrawerItem item = new PrimaryFooterDrawerItem().withName(NIGHT_MODE_NAMES[mode]);
			final View row = item.convertView(getLayoutInflater(), null, footer);
			row.setSelected(mode == AppClass.nightMode);
			final int newMode = mode;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navPanel.setVisibility(View.GONE);
					// Choosing the mode already on recreates nothing.
					if (newMode != AppClass.nightMode) {
						AppClass.setNightMode(MainActivity.this, newMode);
						// The activity is recreated to take the new theme.
						recreate();
					}
				}
			});
			footer.addView(row);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A purchase asked for on another screen is carried out here, with this activity passed to
		// the billing.
		runRequestedPurchase();
		AppClass.adsDisabled = AppClass.instance.hasFeature(ExtraType.AdFreeMonth);
		// Back from the lists screens (or the login), the channels of the chosen list are read again.
		if (AppClass.reloadChannels) {
			AppClass.reloadChannels = false;
			loadChannels(false);
		}
	}

	/**
	 * Carries out the purchase a purchase screen asked for: the product of purchaseFeature, or the
	 * yearly one (ExtraFeaturesPIds2) of purchaseFeatureAlt, bought once (ExtraFTypes 0) or as a
	 * subscription. A failure reaches the billing handler.
	 */
	void runRequestedPurchase() {
		if (!AppClass.purchaseRequested)
			return;
		// Cleared before the purchase, so the request runs at most once even when it fails.
		AppClass.purchaseRequested = false;
		// purchaseFeature wins when both are set; purchaseFeatureAlt is used only when it is null.
		final boolean alt = AppClass.purchaseFeature == null;
		final ExtraType feature = alt ? AppClass.purchaseFeatureAlt : AppClass.purchaseFeature;
		AppClass.purchaseFeature = null;
		AppClass.purchaseFeatureAlt = null;
		if (feature == null)
			return;
		// The ordinal indexes the product arrays in ExtraType order.
		final String productId = getResources().getStringArray(alt ? R.array.ExtraFeaturesPIds2 : R.array.ExtraFeaturesPIds)[feature.ordinal()];
		if (getExtraTypeIcon(feature) == 0)
			AppClass.instance.bpBilling.purchase(this, productId);
		else
			AppClass.instance.bpBilling.subscribe(this, productId);
	}

	/**
	 * The time-zone picker's answer: the zone is kept as "TZID" (the automatic choice keeps none,
	 * so the device's zone is used); the guide, the reminders and the widget show their times in
	 * it, and the guide is read again.
	 */
	private final TimeZoneCallback timeZoneCallback = new TimeZoneCallback() {
		@Override
		public void onTimeZonePicked(TimeZone zone) {
			// The automatic choice is stored as an empty "TZID".
			getPrefs(MainActivity.this).edit().putString("TZID", zone != null ? zone.getID() : "").apply();
			defaultTimeZone = zone != null ? zone : TimeZone.getDefault();
			BaseModel.setDefaultTimeZone(defaultTimeZone);
			loadChannels(false);
		}
	};

	/**
	 * Downloads the articles and lists their titles; the one chosen opens in the article pager
	 * ("ed": the list, "WIDGET_REFRESH_UI": its position), which swipes on to the others.
	 */
	private void openArticles() {
		AppClass.runBackgroundTask(this, TASK_ARTICLES, new LoadCallback() {
			ArrayList<Article> loaded;

			@Override
			public void load() throws Exception {
				// The list handed to the pager is the one the dialog's titles came from, so
				// "which" indexes both.
				loaded = AppClass.dataStore.downloadArticles();
			}

			@Override
			public void onLoaded() {
				final String[] titles = new String[loaded.size()];
				for (int i = 0; i < titles.length; i++) {
					titles[i] = loaded.get(i).title;
				}
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.nav_articles)
						.setItems(titles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final Intent intent = new Intent(MainActivity.this, ActivityArticle.class);
								intent.putParcelableArrayListExtra("ed", loaded);
								intent.putExtra("WIDGET_REFRESH_UI", which);
								startActivity(intent);
							}
						}).show();
			}

			@Override
			public void onError(Throwable error) {
				// Offline and server failures get different messages.
				showToastResource(AppSettings.isOnline(MainActivity.this) ? R.string.articles_err : R.string.offline_err_noconn);
			}
		});
	}

	public void onClickMenu(View v) {
		navPanel.setVisibility(navPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// Back closes the panel first and leaves the activity only when it is shut.
		if (navPanel.getVisibility() == View.VISIBLE) {
			navPanel.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Lists the channels with the programme on at the chosen time (AppClass.timeNavInfo) and the
	 * next one. Off the UI thread: with refresh the stored guide is brought up to date first; the
	 * programmes of the hours after the time are read, and their days downloaded for the channels
	 * the store does not cover. A failed download is told, and what is stored is shown.
	 */
	private void loadChannels(final boolean refresh) {
		// The time is taken once on the UI thread, so the label and the background load use the
		// same instant.
		final long time = AppClass.timeNavInfo.timeMillis();
		setTextViewText(R.id.guide_time, AppClass.instance.getRelativeDayName(dayOffset(time)) + ", "
				+ Emise.formatTimeOfDay(new Date(time)));
		AppClass.runBackgroundTask(this, TASK_CHANNELS, new LoadCallback() {
			List<Channel> loaded;
			Collection<Genre> loadedGenres;
			boolean failed;

			@Override
			public void load() {
				final Database store = AppClass.dataStore;
				if (refresh) {
					try {
						// A failed refresh does not stop the load; what is stored is still read.
						store.refresh(false, MainActivity.this);
					} catch (Exception e) {
						failed = true;
					}
				}
				// Passes true when currentListId is not negative.
				loaded = store.getChannels(store.currentListId >= 0);
				loadedGenres = new ArrayList<>(store.getGenres());
				final Database.DateRange period = new Database.DateRange(0);
				period.from = new Date(time);
				// With GUIDE_HOURS 12 the period runs from the time to 12 hours later.
				period.to = new Date(time + BitmapUtils.hoursToMillis(GUIDE_HOURS));
				store.getProgrammes(period, loaded, null);
				final ArrayList<Channel> missing = new ArrayList<>();
				for (final Channel c : loaded) {
					// Only channels whose stored programmes do not cover the period are
					// downloaded.
					if (!c.hasGoodCoverage(period)) {
						missing.add(c);
					}
				}
				if (!missing.isEmpty()) {
					final int first = dayOffset(period.getStart());
					try {
						// Days first to last inclusive: from 20:00 today the period ends tomorrow
						// 08:00, so days 0 and 1, a count of 2.
						store.downloadProgrammes(new Database.DateRange(first, dayOffset(period.getEnd()) - first + 1, 0),
								BitmapUtils.getChannelIds(missing), null, null);
					} catch (Exception e) {
						failed = true;
					}
					// Read again even after a failed download, so what the store has is shown.
					store.getProgrammes(period, loaded, null);
				}
			}

			@Override
			public void onLoaded() {
				guideChannels.clear();
				guideChannels.addAll(loaded);
				// Genres and the spinner are filled only once, so spinner positions stay matched
				// to genres.
				if (genres.isEmpty() && !loadedGenres.isEmpty()) {
					genres.addAll(loadedGenres);
					final ArrayList<String> names = new ArrayList<>();
					names.add(getString(R.string.guide_all_genres));
					for (final Genre g : genres) {
						names.add(g.genreName);
					}
					((Spinner) findViewById(R.id.genre_filter)).setAdapter(
							new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, names));
				}
				showGuide();
				if (failed) {
					// Told after the stored guide is shown.
					showToastResource(AppSettings.isOnline(MainActivity.this) ? R.string.guide_err : R.string.offline_err_noconn);
				}
			}
		});
	}

	/** Lists the channels; with a genre chosen, those with a programme of it after the time. */
	private void showGuide() {
		final long time = AppClass.timeNavInfo.timeMillis();
		// Rebuilt from guideChannels each time, so changing the genre needs no new load.
		channelAdapter.clear();
		for (final Channel c : guideChannels) {
			if (genreFilter == null || c.hasGenreAfter(genreFilter, time)) {
				channelAdapter.add(c);
			}
		}
	}

	public void onClickLaterHour(View v) {
		final TimeNavInfo tni = AppClass.timeNavInfo;
		// The base becomes fixed one hour later: following now at 14:10, the guide moves to 15:10
		// and stops following.
		tni.baseTime = (tni.followNow ? System.currentTimeMillis() : tni.baseTime) + BitmapUtils.hoursToMillis(1);
		tni.followNow = false;
		loadChannels(false);
	}

	public void onClickNextDay(View v) {
		final TimeNavInfo tni = AppClass.timeNavInfo;
		// The day is added on top of the base, which keeps its time of day.
		tni.dayIndex++;
		loadChannels(false);
	}

	public void onClickNow(View v) {
		final TimeNavInfo tni = AppClass.timeNavInfo;
		// baseTime is kept but not used while followNow is set.
		tni.followNow = true;
		tni.dayIndex = 0;
		loadChannels(false);
	}

	/** Days from today to the day of the time, in the zone the app shows. */
	static int dayOffset(long time) {
		final Calendar day = BitmapUtils.toCalendar(time);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Rounding absorbs days of 23 or 25 hours: two midnights ahead across a lost hour is 47 h,
		// 1.958 days, giving 2.
		return Math.round((day.getTimeInMillis() - new Database.DateRange(0).getStart()) / 86400000f);
	}

	private static String describe(Emise e) {
		// No programme gives an empty line.
		return e == null ? "" : e.getStartTimeText() + " " + e.getBroadcastName();
	}

	/**
	 * A channel row: logo, name, the programme on at the time and the next one (with a genre
	 * chosen, the next of that genre).
	 */
	private class GuideAdapter extends ArrayAdapter<Channel> {

		GuideAdapter() {
			super(MainActivity.this, 0, new ArrayList<Channel>());
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.main_guide_row, parent, false);
			}
			final Channel c = getItem(position);
			final long time = AppClass.timeNavInfo.timeMillis();
			final Emise now = c.findEmiseAt(time);
			final Emise next = genreFilter != null ? c.findEmiseByGenre(genreFilter, time, 0)
					: c.findNextEmise(0, -1, Long.MAX_VALUE, time);
			((TextView) row.findViewById(R.id.name)).setText(c.name);
			((TextView) row.findViewById(R.id.now)).setText(describe(now));
			((TextView) row.findViewById(R.id.next)).setText(next != now ? describe(next) : "");
			setProgrammeClick(row.findViewById(R.id.now), c, now);
			// With no programme the view gets a null emise and is made not clickable.
			setProgrammeClick(row.findViewById(R.id.next), c, next != now ? next : null);
			AppClass.instance.loadImageDefault((ImageView) row.findViewById(R.id.logo), c.logo, 0);
			return row;
		}

		/** A tap on a programme opens its page, which pages through the channel's programmes. */
		private void setProgrammeClick(View v, final Channel c, final Emise e) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(MainActivity.this, ActivityBroadcastPage.class)
							.putExtra("ed", e).putParcelableArrayListExtra("arr", c.emises));
				}
			});
			// Must follow setOnClickListener, which makes the view clickable; recycled rows get
			// the flag set again on each bind.
			v.setClickable(e != null);
		}
	}
}
