/*
 * Lists the emissions of one broadcast, either as one combined page or split into per-day pager
 * pages. In onCreate the emissions load in a background task, and onSuccess then builds the day
 * strip, a one-page pager and the channel list for the filter popup. Tapping a day button swaps in
 * a pager with a page per program day, and tapping the selected day again returns to the single
 * combined page. Swiping keeps the strip in step through onPageSelected. Every page gets the same
 * emissions list, while timeNav.dayIndex, selectedChannelId and alarmIds are state shared by the
 * pages and the click handlers.
 */
package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.helpers.AlarmDialog;
import cz.galrirex.telemagazyn.model.Broadcast;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ActivityEmissions extends BaseActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Emissions of the broadcast named by the intent; instantiateItem hands this same list to
	 * every pager page.
	 */
	List<Emise> emissions;
	ViewPager pager;
	ArrayList<Button> dayButtons;
	HorizontalScrollView daysScrollView;
	DayPagerAdapter pagerAdapter;
	/**
	 * dayIndex -1 means no day is selected and the pager shows one combined page; otherwise it is
	 * the index of the highlighted strip button.
	 */
	MainActivity.TimeNavInfo timeNav = new MainActivity.TimeNavInfo();
	public Broadcast currentBroadcast;
	String broadcastId;
	/**
	 * Distinct channels that air the broadcast; they feed the filter popup and are sorted in place
	 * there.
	 */
	List<Channel> channels = new ArrayList<>();
	/**
	 * remoteId of the channel chosen in the filter, or 0 when none is chosen; choosing the same
	 * channel again resets it to 0.
	 */
	int selectedChannelId;
	/**
	 * Ids of emissions that have an alarm, refreshed from the data store in onResume and kept in
	 * step with the store by onClickAlarmIco.
	 */
	List<String> alarmIds;

	/**
	 * Starts from the "4ser" extra and is replaced once loading finds emissions; it picks the
	 * title and the screen name sent with audience events.
	 */
	public boolean episodesMode;

	/**
	 * Rebuilds the day strip as a leading spacer, one button per day with spacers between them, a
	 * margin after the last button and a trailing spacer. Each button's tag is its index, so
	 * dayButtons.get(i) is the button for day i, which selectDay relies on; selected -1 highlights
	 * none.
	 */
	private void buildTimeline(int selected){
		int i;
		LinearLayout layout = (LinearLayout) findViewById(R.id.timeline_days_content);
		layout.removeAllViews();
		daysScrollView = (HorizontalScrollView) layout.getParent();
		LayoutInflater inflater;
		dayButtons = new ArrayList<>();

		View.OnClickListener dayBtClicked = new View.OnClickListener() {
			public void onClick(View bt){
				int day = (Integer) bt.getTag();
				if(timeNav.dayIndex != day){
					// selectDay runs before the new adapter is set, so the new pages read dayIndex
					// >= 0 and get "ech" false in instantiateItem.
					selectDay((Integer)bt.getTag(), false);
                    // A count under 7 means the pager still shows the single combined page, so an
                    // adapter with a page per strip day is built before moving to the tapped day.
                    // The day-0 case needs no move because a new adapter starts at page 0.
                    if (pagerAdapter.getCount() < 7){
						pagerAdapter = new DayPagerAdapter(getSupportFragmentManager(), AppClass.getProgramDays());
						pager.setAdapter(pagerAdapter);
						if(day > 0)
							pager.setCurrentItem(day, false);
					}
                    else
					    pager.setCurrentItem(day, false);
				}else{
					// Tapping the selected day clears the selection; dayIndex goes back to -1
					// before the new adapter is set, so its single page is created with "ech"
					// true.
					selectDay(-1, false);
					if(hasMultipleDays()){
						pagerAdapter = new DayPagerAdapter(getSupportFragmentManager(), 1);
						pager.setAdapter(pagerAdapter);
					}
				}
			}
		};

		// The strip holds 7 day buttons, or 14 when the two-week program is unlocked, as many as
		// the pager's day pages.
		int dayCount = 7;
		if(AppClass.instance.hasFeature(ExtraType.TwoWeekProgram)){
			dayCount = 14;
		}
		Calendar today = Calendar.getInstance(defaultTimeZone);
		inflater = getLayoutInflater();
		// empty init view
		View emptyView = new View(this);
		int gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2);
		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(gap, 10);
		layout.addView(emptyView, spacerParams);
		for(i = 0; i < dayCount; i++){
			Button bt = (Button) inflater.inflate(R.layout.timebar_item_d, layout, false);
			// Each label comes from the day offset i, counted from today in defaultTimeZone.
			bt.setText(AppClass.instance.getDisplayDayName(i, today));
			bt.setOnClickListener(dayBtClicked);
			bt.setTag(i);
			if(i == selected){
				bt.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
				bt.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
			}else{
				bt.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
				bt.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
			}
			layout.addView(bt);
			dayButtons.add(bt);
			if(i < dayCount - 1){
				// dodaj separator (Emptyview)
				View sep = new View(this);
				gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap4days);
				spacerParams = new LinearLayout.LayoutParams(gap, 10);
				layout.addView(sep, spacerParams);
			}else {
				// empty init view
				emptyView = new View(this);
				gap = getResources().getDimensionPixelSize(R.dimen.timebar_button_margin);
				spacerParams = new LinearLayout.LayoutParams(gap, 10);
				layout.addView(emptyView, spacerParams);
			}
		}
		emptyView = new View(this);
		gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2);
		spacerParams = new LinearLayout.LayoutParams(gap, 10);
		layout.addView(emptyView, spacerParams);
	}

	/**
	 * The adapter holds one page in combined mode or one per strip day in per-day mode, so this is
	 * true only for per-day mode. It must not be called before onSuccess creates pagerAdapter.
	 */
	private boolean hasMultipleDays(){
		return pagerAdapter.getCount() > 1;
	}

	/**
	 * Sets timeNav.dayIndex and restyles every button, highlighting the one whose tag equals day;
	 * -1 highlights none. With snap it also scrolls the strip to show that button, and any failure
	 * there, such as day -1 or out of range, is swallowed.
	 */
	private void selectDay(int day, boolean snap){
		timeNav.dayIndex = day;
		for(Button bt: dayButtons){
			int tag = (Integer) bt.getTag();
			if(tag == day){
				bt.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
				bt.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
			}else{
				bt.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
				bt.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
			}
		}
		if(snap){
			try{
				View bt = dayButtons.get(day);
			int buttonLeft = bt.getLeft() - daysScrollView.getScrollX();
			int buttonRight = bt.getRight() - daysScrollView.getScrollX();
			int swidth = daysScrollView.getWidth();
			// Example: a 600 px wide strip gives gap 50. A 100 px button at left 700 with no
			// scroll has its right edge at 800 > 600, so the strip scrolls to 700 - (600 - 100 -
			// 50) = 250 and the button shows at 450..550.
			int gap = swidth / 12;
			// The view scrolls only when the button is cut off: past the left edge it is brought
			// in from the left, and past the right edge it is aligned so that gap px of room is
			// left on its right.
			if(buttonLeft < 0){
				// Example: with scrollX 300 and the button's left at 100, buttonLeft is -200, so
				// the strip scrolls to 100 - gap and the button shows gap px from the left edge.
				daysScrollView.smoothScrollTo(bt.getLeft() - gap, 0);
			}else if(buttonRight > daysScrollView.getWidth()){
				daysScrollView.smoothScrollTo(bt.getLeft() - (swidth - bt.getWidth() - gap), 0);
			}
			}catch (Exception e){}
		}
	}

	/**
	 * Sorts channels in place; the adapter holds the same list, so it sees the new order. The
	 * channels are then shown in a modal popup anchored to the button.
	 */
	private void showChannelFilter(View button){
		Collections.sort(channels);
		final ListPopupWindow popup = new ListPopupWindow(this);
		popup.setModal(true);
		ChannelAdapter popupAdapter = new ChannelAdapter(channels);
		popup.setAdapter(popupAdapter);
		popup.setAnchorView(button);
		popup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				Channel channel = channels.get(position);
				if(selectedChannelId == channel.remoteId)
					selectedChannelId = 0;
				else
					selectedChannelId = channel.remoteId;
				// The current page and its two neighbours are reloaded because the offscreen limit
				// of 1 keeps them built. When a neighbour is missing, getFragmentAt returns null,
				// the reload throws, and the exception is ignored.
				EmissionFragment fragment = getCurrentFragment();
				fragment.reload(true);
				try{
					fragment = getFragmentAt(pager.getCurrentItem() + 1);
					fragment.reload(true);
				}catch (Exception e){}
				try {
					fragment = getFragmentAt(pager.getCurrentItem() - 1);
					fragment.reload(true);
				}catch (Exception e){}
			}

		});
		popup.show();
	}

	public EmissionFragment getCurrentFragment(){
		return getFragmentAt(pager.getCurrentItem());
	}

	/**
	 * Finds the view tagged "tlm:fragment" plus the page index inside the pager and returns the
	 * EmissionFragment stored as its parent's tag, or null when no such view is attached.
	 */
	public EmissionFragment getFragmentAt(int page){
		View v = pager.findViewWithTag("tlm:fragment" + page);
		if(v == null)
			return null;
		View root = (View) v.getParent();
		return (EmissionFragment) root.getTag();
	}

	/**
	 * Toggles the alarm of the emission tagged on the icon. An existing alarm is removed at once;
	 * otherwise, once checkAlarmAllowed passes, a dialog picks the lead time before the alarm is
	 * added.
	 */
	public void onClickAlarmIco(View ico){
		final Emise emis = (Emise) BitmapUtils.getTagOfType(ico, Emise.class);
		if(alarmIds.contains(emis.emissionId)){
			alarmIds.remove(emis.emissionId);
			AppClass.dataStore.removeAlarm(emis.emissionId, null);
			getCurrentFragment().reload(false);
		}else{
			if(!BitmapUtils.checkAlarmAllowed(emis, getSelf()))
				return;
			AlarmDialog dialog = new AlarmDialog(emis, true, new AlarmDialog.AlarmTimeListener() {
				@Override
				public void onTimeSelected(int index) {
					try{
						// The dialog index selects an entry of notifTimesMins, the number of
						// minutes passed on as the alarm's lead time.
						int minutes = getResources().getIntArray(R.array.notifTimesMins)[index];
						// Checked again because alarmIds may have changed while the dialog was
						// open.
						if(alarmIds.contains(emis.emissionId)){
							alarmIds.remove(emis.emissionId);
							AppClass.dataStore.removeAlarm(emis.emissionId, null);
							getCurrentFragment().reload(false);
						}else {
							if(BitmapUtils.checkAlarmSlot(emis, getSelf(), minutes)) {
								// The id is added locally only after the store accepts the alarm,
								// and only if checkAlarmSlot allows that lead time; any exception
								// here is swallowed.
								AppClass.dataStore.addAlarm(emis, minutes, AppClass.dataStore.getBroadcastDetail(emis.broadcastId, emis.episodeNumber, emis.seasonNumber));
								alarmIds.add(emis.emissionId);
								getCurrentFragment().reload(false);
							}
						}
					}catch (Exception e){}
				}
			});
			dialog.show(getSupportFragmentManager(), "AlarmPopup");
		}
	}

	public void onClickBack(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState keeps the support library from restoring an
		// earlier instance's fragments. Together with the empty onSaveInstanceState overrides, the
		// screen is always rebuilt from the data store.
		super.onCreate(null);
		timeNav.dayIndex = -1;
		timeNav.followNow = false;
		setContentView(R.layout.tab_emissions2);
		episodesMode = getIntent().getBooleanExtra("4ser", false);
		if(episodesMode)
			AppClass.trackResourceWithFlag(R.string.ga_episodes, true);
		else
			AppClass.trackResourceWithFlag(R.string.ga_other_emissions, true);
		try{
			broadcastId = getIntent().getStringExtra("ed");
			AppClass.runBackgroundTask(getSelf(), 0, new LoadCallback() {
				@Override
				public void doInBackground() {
					// Emissions are looked up in the strip's days first; if none are found, the
					// load falls back to loadEmises for the same id.
					Database.DateRange range = new Database.DateRange(0, AppClass.getProgramDays(), 0);
					emissions = AppClass.dataStore.loadEmisesInRange(range, broadcastId);
					if (emissions == null || emissions.isEmpty())
						emissions = AppClass.dataStore.loadEmises(broadcastId);
					currentBroadcast = AppClass.dataStore.getBroadcast(broadcastId);
					if(currentBroadcast != null)
						for(Emise emise: emissions)
							emise.broadcast = currentBroadcast;
					// An empty result keeps the episodesMode value taken from the intent.
					if(emissions.size() > 0)
						episodesMode = emissions.get(0).hasEpisodeOrSeason();
				}

				@Override
				public void onSuccess() {
					// Also runs from onError, so the strip and pager are set up even after a
					// failed load; emissions may then be null and the channel loop throws into its
					// catch.
					if (episodesMode) {
						setMenuTitle(getString(R.string.label_odcinki));
					}
					// timeNav.dayIndex is still -1 here, so no day starts selected and the pager opens
					// as a single combined page.
					buildTimeline(timeNav.dayIndex);
					pagerAdapter = new DayPagerAdapter(getSupportFragmentManager(), 1);
					pager = (ViewPager) findViewById(R.id.pager);
					pager.setAdapter(pagerAdapter);
					pager.addOnPageChangeListener(ActivityEmissions.this);
					// One page is kept on each side, matching the neighbour reloads in the channel
					// filter.
					pager.setOffscreenPageLimit(1);
					try {
						// The order collected here does not matter because showChannelFilter sorts
						// before showing; contains keeps each channel only once.
						for (int i = emissions.size() - 1; i >= 0; i--) {
							Emise emis = emissions.get(i);
							Channel channel = AppClass.dataStore.getChannel(emis.channelId);
							if(channel != null && !channels.contains(channel))
								channels.add(channel);
						}
					}catch (Exception e){}
					onReturnedFromLaunch();
				}

				@Override
				public void onError(Throwable exception) {
					onSuccess();
				}
			});
		}catch (Exception e){}
	}

	public void onFilterPressed(View bt){
		// The filter opens only when at least one channel was found.
		if(channels.size() > 0)
			showChannelFilter(bt);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		try {
			// Keeps the strip highlight and scroll in step with swiping; each page change also
			// sends an audience event.
			selectDay(position, true);
		}catch (Exception ex){
		}
		onReturnedFromLaunch();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onResume() {
		try{
			// alarmIds is read before the fragment lookup, so it is set even when the lookup
			// throws, as it does while pager is still null before the load finishes.
			alarmIds = AppClass.dataStore.getAlarmEmiseIds();
			EmissionFragment f = getCurrentFragment();
			if(f != null)
				f.reload(false);
		}catch (Exception e){}
		super.onResume();
	}

	/**
	 * Left empty without calling super, so nothing about the screen is saved for re-creation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
	}

	@Override
	void onReturnedFromLaunch() {
		launchedExternally = false;
		try {
			AudienceEvent event = new AudienceEvent(this);
			event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
			event.addExtraParameter("Screen",  (episodesMode ? MainActivity.ScreenName.ListaOdcinkow : MainActivity.ScreenName.ListaEmisji).name());
			event.addExtraParameter("Type", "listing");
			event.sendEvent();
		}catch (Exception e){}
	}

	/**
	 * Rows for the channel filter popup; the channels field refers to the list passed in, here the
	 * activity's channels.
	 */
	private class ChannelAdapter extends ArrayAdapter<Channel>{
		private List<Channel> channels;

		public ChannelAdapter(List<Channel> channels) {
            super(ActivityEmissions.this, R.layout.popup_row, channels);
			this.channels = channels;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused only when it is a TextView, otherwise popup_row is inflated;
			// the chosen channel gets the selected background. On any error the method returns
			// null.
			try {
				Channel channel = channels.get(position);
				TextView view;
				if(convertView instanceof TextView)
					view = (TextView) convertView;
				else
					view = (TextView) getLayoutInflater().inflate(R.layout.popup_row, parent, false);
				view.setText(channel.name);
				if(selectedChannelId == channel.remoteId)
					view.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white_selected));
				else
					view.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white2_night));
				return view;
			}catch (Throwable ignore){}
			return null;
        }
    }

	/**
	 * Pager adapter with a fixed page count: 1 for the combined view, or getProgramDays for
	 * per-day pages. The count changes only by replacing the adapter.
	 */
	public class DayPagerAdapter extends FragmentStatePagerAdapter {
		private int dayCount;

		public DayPagerAdapter(FragmentManager fm, int count) {
			super(fm);
			dayCount = count;
		}

		@Override
		public int getCount() {
			return dayCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		/**
		 * Ignores state handed back by the ViewPager, so no saved fragment state is reused and
		 * pages come fresh from getItem.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Fragment getItem(int day) {
			// Returns a fragment without arguments; instantiateItem fills them in.
			return new EmissionFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = super.instantiateItem(container, position);
			if(obj instanceof EmissionFragment){
				((EmissionFragment) obj).items = (ArrayList) emissions;
				// Arguments are set only on a fragment that has none: "ed" is the page index, and
				// "ech" marks combined mode as read from timeNav.dayIndex at that moment.
				if(((EmissionFragment) obj).getArguments() == null){
					Bundle args = new Bundle();
					args.putInt("ed", position);
					args.putBoolean("ech", timeNav.dayIndex == -1);
					((EmissionFragment) obj).setArguments(args);
				}
			}
			return obj;
		}
	}

}
