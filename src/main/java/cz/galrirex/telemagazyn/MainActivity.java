package cz.galrirex.telemagazyn;

import android.content.Context;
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
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.mikepenz.materialdrawer.model.PrimaryFooterDrawerItem;

import cz.galrirex.telemagazyn.model.BaseModel;
import cz.galrirex.telemagazyn.model.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The launcher: does the start-up work (time zone, billing, trackers, overlay ad), shows the
 * channel list and a navigation panel with the app's screens and, in its footer, the three night
 * modes. Reminder and widget taps ("tlm2.SHOW_PROGRAMME") open their programme.
 */
public class MainActivity extends BaseActivity {

	/** Screen names sent to the audience measurement. */
	public enum ScreenName { ListaOdcinkow, ListaEmisji, ProgramStacji }

	public enum screen { EkranGaleriiZdjec, EkranRejestracji, EkranProduktu, EkranAudycji }

	static final int TASK_CHANNELS = 1;

	/**
	 * The screens the navigation lists, by name and activity. A screen joins here when it comes
	 * into the build.
	 */
	static final int[] NAV_NAMES = { R.string.nav_program };
	static final Class<?>[] NAV_SCREENS = { MainActivity.class };

	/** Footer rows: night modes 0 (system), 1 (light), 2 (dark), in AppClass.setNightMode order. */
	static final int[] NIGHT_MODE_NAMES = { R.string.nm_system, R.string.nm_light, R.string.nm_dark };

	private View navPanel;
	private ArrayAdapter<String> channelAdapter;

	/**
	 * Which day and time the guide screens show. Day and dayIndex count days from today; with
	 * followNow the base is the current time, otherwise baseTime.
	 */
	public static class TimeNavInfo implements Parcelable {
		public int day;
		public int dayIndex;
		public long baseTime;
		public boolean followNow = true;
		public boolean ready;
		public boolean active;

		public TimeNavInfo() {
		}

		/** The base time moved by dayIndex days. */
		public long timeMillis() {
			final long base = followNow ? System.currentTimeMillis() : baseTime;
			return base + dayIndex * 86400000L;
		}

		protected TimeNavInfo(Parcel in) {
			day = in.readInt();
			dayIndex = in.readInt();
			baseTime = in.readLong();
			followNow = in.readInt() != 0;
			ready = in.readInt() != 0;
			active = in.readInt() != 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(day);
			dest.writeInt(dayIndex);
			dest.writeLong(baseTime);
			dest.writeInt(followNow ? 1 : 0);
			dest.writeInt(ready ? 1 : 0);
			dest.writeInt(active ? 1 : 0);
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

		final TimeZone zone = Alarm.loadTimeZone(this);
		defaultTimeZone = zone != null ? zone : TimeZone.getDefault();
		BaseModel.setDefaultTimeZone(defaultTimeZone);

		final AppClass app = AppClass.instance;
		if (app.bpBilling == null) {
			app.bpBilling = new BillingProcessor(app, "YOUR_BILLING_LICENSE_KEY", null);
		}
		app.initTrackers(app.hasPremium());
		app.loadOverlayAd();
		AppClass.toggleMobience(true, this);

		setContentView(R.layout.tab_main);
		setMenuTitleResource(R.string.nav_program);
		buildNavigation();

		final ListView list = (ListView) findViewById(R.id.channel_list);
		list.setEmptyView(findViewById(R.id.channel_list_empty));
		channelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(channelAdapter);
		loadChannels();

		// Recreated (e.g. for a new night mode), the activity does not open the programme again.
		if (savedInstanceState == null) {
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
				if (NAV_SCREENS[position] != MainActivity.class) {
					startActivity(new Intent(MainActivity.this, NAV_SCREENS[position]));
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
					if (newMode != AppClass.nightMode) {
						AppClass.setNightMode(MainActivity.this, newMode);
						recreate();
					}
				}
			});
			footer.addView(row);
		}
	}

	public void onClickMenu(View v) {
		navPanel.setVisibility(navPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		if (navPanel.getVisibility() == View.VISIBLE) {
			navPanel.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Reads the channels from the store off the UI thread and lists their names.
	 */
	private void loadChannels() {
		AppClass.runBackgroundTask(this, TASK_CHANNELS, new LoadCallback() {
			List<Channel> loaded;

			@Override
			public void load() {
				loaded = AppClass.dataStore.getChannels(false);
			}

			@Override
			public void onLoaded() {
				channelAdapter.clear();
				for (final Channel c : loaded) {
					channelAdapter.add(c.name);
				}
			}
		});
	}
}
