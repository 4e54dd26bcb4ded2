/*
 * Shows one channel's programme one day per ViewPager page, with a scrollable row of day buttons,
 * a genre filter popup and reminder toggles per emission. onCreate takes the day and base time
 * from the "tni" extra, genres preset in the static pendingGenres and the "channel" extra, then
 * builds the day buttons, header, logo and pager. Page swipes, day button clicks, filter edits and
 * reminder changes all reach the visible DayFragment through currentDayFragment and ask it to
 * refresh. The filter lives in selectedGenres, exposed through hasGenreFilter and
 * getSelectedGenreCodes, and alarmEmiseIds is reloaded from the data store on every resume.
 */
package cz.galrirex.telemagazyn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.helpers.AlarmDialog;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityWeekList extends BaseActivity {

    DayPagerAdapter pagerAdapter;
    ViewPager pager;
    Channel channel;
    ArrayList<Genre> selectedGenres = new ArrayList<Genre>();
    ArrayList<Genre> allGenres = new ArrayList<Genre>();
    MainActivity.TimeNavInfo timeNav = new MainActivity.TimeNavInfo();
    /**
     * Emission ids that have a reminder; toggled in onClickAlarmIco and reloaded in onResume.
     */
    List<String> alarmEmiseIds;
    /**
     * Set before this screen starts; onCreate copies it into selectedGenres and clears it, so it
     * applies to one launch only.
     */
    protected static ArrayList<Genre> pendingGenres;
    private ArrayList<Button> dayButtons;
    private HorizontalScrollView dayScroll;

    public void onClickAlarmIco(final View v) {
        try {
            // The emission comes from the tapped icon's view tag.
            final Emise emise = (Emise) BitmapUtils.getTagOfType(v, Emise.class);

            // A tap on an emission that already has a reminder removes it at once, without a
            // dialog.
            if (alarmEmiseIds.contains(emise.emissionId)) {
                alarmEmiseIds.remove(emise.emissionId);
                AppClass.dataStore.removeAlarm(emise.emissionId, null);
                DayFragment f = currentDayFragment();
                f.refreshList(false);
            } else {
                if (!BitmapUtils.checkAlarmAllowed(emise, getSelf())) return;

                AlarmDialog ad = new AlarmDialog(emise, true,
                    new AlarmDialog.AlarmTimeListener() {
                        @Override
                        public void onTimeSelected(int selected) {
                            try {
                                // The dialog's index selects the minutes from notifTimesMins, e.g.
                                // selected 2 takes the array's third value.
                                int minsInt = getResources().getIntArray(R.array.notifTimesMins)[selected];
                                // Membership is checked again when a time is picked, so if the id
                                // was added in the meantime the pick removes the reminder instead.
                                if (alarmEmiseIds.contains(emise.emissionId)) {
                                    alarmEmiseIds.remove(emise.emissionId);
                                    AppClass.dataStore.removeAlarm(emise.emissionId, null);
                                    DayFragment f = currentDayFragment();
                                    f.refreshList(false);
                                } else {
                                    // Nothing is stored unless checkAlarmSlot accepts the emission
                                    // with this lead time.
                                    if (BitmapUtils.checkAlarmSlot(emise, getSelf(), minsInt)) {
                                        AppClass.dataStore.addAlarm(emise, minsInt,
                                                AppClass.dataStore.getBroadcastDetail(emise.broadcastId, emise.episodeNumber, emise.seasonNumber));
                                        alarmEmiseIds.add(emise.emissionId);
                                        DayFragment f = currentDayFragment();
                                        f.refreshList(false);
                                        AppClass.trackResourceSafe(R.string.ga_reminder_from_list_set);
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    });
                ad.show(getSupportFragmentManager(), "alarmTimePopup");
            }

        } catch (Exception ex) { }
    }

    public class DayPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Read once when the adapter is built; the pager has this many pages.
         */
        int dayCount = AppClass.getProgramDays();

        public DayPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return this.dayCount;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            // Each page gets its own copy of the channel and its day index as the "ed" argument.
            // The state adapter can drop and rebuild pages, so this runs again for positions seen
            // before.
            Channel cc = channel.copy(false);
            Fragment f = new DayFragment(cc);
            Bundle data = new Bundle();
            data.putInt("ed", position);
            f.setArguments(data);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no title; the day buttons label them.
            return "";
        }
    }

    private class GenreAdapter extends ArrayAdapter<Genre> {

        /**
         * The same list object as allGenres, so flag changes made here are seen by the activity.
         */
        private ArrayList<Genre> genres;

        public GenreAdapter(ArrayList<Genre> genres) {
            super(ActivityWeekList.this, R.layout.popupf_row, genres);
            this.genres = genres;
        }

        // the first entry is the "all" item and is not counted
        public boolean allSelected() {
            boolean first = true;
            for (Genre gg : genres)
                if (first) { first = false; }
                else if (!gg.selected) return false;
            return true;
        }

        public void setAllSelected(boolean value) {
            for (Genre gg : genres) gg.selected = value;
        }

        /**
         * A recycled row is reused only if it is a LinearLayout; the checkbox image mirrors
         * genre.selected, and any failure returns null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                LinearLayout rowView = null;
                if (convertView instanceof LinearLayout) {
                    rowView = (LinearLayout) convertView;
                } else {
                    rowView = (LinearLayout) getLayoutInflater().inflate(R.layout.popupf_row, parent, false);
                }
                TextView label1 = (TextView) rowView.findViewById(R.id.label);
                View colorStrip = rowView.findViewById(R.id.colostrip);
                Genre genre = genres.get(position);
                ImageView checkbox = (ImageView) rowView.findViewById(R.id.checkbox);
                colorStrip.setBackgroundColor(AppClass.dataStore.getGenreColor(genre));
                label1.setText(genre.genreName);
                if (genre.selected) checkbox.setImageResource(R.drawable.apptheme_btn_check_on_holo_light);
                else checkbox.setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
                return rowView;
            } catch (Throwable tr) {
            }
            return null;
        }
    }

    /**
     * Rebuilds selectedGenres from the popup's flags. With the first entry selected it stays
     * empty, which means no filter.
     */
    private void applyGenreFilter() {
        selectedGenres.clear();
        // Index 0 has its flag off on this path, so the loop below never adds it.
        if (!allGenres.get(0).selected) {
            for (Genre g : allGenres) if (g.selected) selectedGenres.add(g);
            // If nothing is checked, a placeholder genre keeps the filter active, so
            // hasGenreFilter stays true and the user sees a toast.
            if (selectedGenres.isEmpty()) {
                Genre ge = new Genre(null);
                ge.genreId = "___";
                ge.genreName = "";
                selectedGenres.add(ge);
                showToastResource(R.string.selectSome);
            }
        }
        DayFragment f = currentDayFragment();
        f.refreshList(true);
    }

    public void onClickCategoryFilter(final View target) {
        try {
            // The list is built once: an entry with an empty id leads, then the data store's
            // genres. Later opens reuse it and its flags.
            if (allGenres == null || allGenres.isEmpty()) {
                allGenres = new ArrayList<Genre>();
                Genre a = new Genre(null);
                a.genreName = getString(R.string.all_aud);
                a.genreId = "";
                allGenres.add(a);
                allGenres.addAll(AppClass.dataStore.getGenres());
            }
        } catch (Exception ex) { }
        try {
            if (allGenres.size() > 0) showGenreFilter(target);
        } catch (Exception ex) { }
    }

    public boolean hasGenreFilter() {
        return selectedGenres.size() > 0;
    }

    public String getSelectedGenreCodes() {
        // Ids are joined with no separator, e.g. "A" and "B" give "AB"; without a filter the
        // result is empty.
        StringBuffer buff = new StringBuffer();
        for (Genre g : selectedGenres) buff.append(g.genreId);
        return buff.toString();
    }

    private void showGenreFilter(View target) {
        // Flags are synced from selectedGenres by id, since preset genres can be other objects
        // than those in allGenres.
        for (Genre gg : allGenres) gg.selected = false;
        for (Genre gg : selectedGenres) {
            gg.selected = true;
            for (Genre check : allGenres)
                if (check.genreId.equals(gg.genreId)) check.selected = true;
        }
        // No filter shows every row checked, the first entry included.
        if (selectedGenres.isEmpty()) {
            for (Genre gg : allGenres) gg.selected = true;
        }

        final ListPopupWindow popup = new ListPopupWindow(ActivityWeekList.this);
        popup.setModal(true);
        final GenreAdapter adapter = new GenreAdapter(allGenres);
        popup.setAdapter(adapter);
        popup.setAnchorView(target);
        popup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    // The popup sends an audience event after it closes, and a tracking event as
                    // well if a filter is active.
                    popup.dismiss();
                    if (ActivityWeekList.this.selectedGenres.size() > 0)
                        AppClass.trackResourceSafe(R.string.ga_program_filter);
                    refreshPage();
                } catch (Exception ex) { }
            }
        });
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    Genre clicked = allGenres.get(position);
                    Genre allEntry = allGenres.get(0);
                    if (position == 0) {
                        // The first row sets every entry, itself included, to the opposite of its
                        // own current flag.
                        adapter.setAllSelected(clicked.selected ? false : true);
                        adapter.notifyDataSetChanged();
                        applyGenreFilter();
                        return;
                    }

                    // Full selection is measured before the toggle, so the first entry is changed
                    // only when this click crosses the boundary.
                    boolean wasAll = adapter.allSelected();

                    // Only the clicked row's checkbox is redrawn directly; the whole list is
                    // redrawn only when the first entry changes.
                    clicked.selected = clicked.selected ? false : true;
                    if (clicked.selected) {
                        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
                        checkbox.setImageResource(R.drawable.apptheme_btn_check_on_holo_light);

                        if (!wasAll)
                            if (adapter.allSelected()) {
                                allEntry.selected = true;
                                adapter.notifyDataSetChanged();
                            }
                    } else {
                        ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
                        checkbox.setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
                        // E.g. with all three genres checked, unchecking one makes allSelected
                        // false, so the first entry is unchecked too.
                        if (wasAll)
                            if (!adapter.allSelected()) {
                                allEntry.selected = false;
                                adapter.notifyDataSetChanged();
                            }
                    }

                    // Each click applies the filter at once, not only on dismiss.
                    applyGenreFilter();

                } catch (Exception ex) { }
            }
        });
        popup.show();
    }

    // pages are tagged "tlm:fragment<index>"; the fragment is kept on the parent's tag
    public DayFragment currentDayFragment() {
        // Returns null when the current page's view isn't in the hierarchy yet.
        View view = pager.findViewWithTag("tlm:fragment"
                + pager.getCurrentItem());
        if (view == null) return null;
        View wrapper = (View) view.getParent();
        return (DayFragment) wrapper.getTag();
    }

    public void refreshPage() {
        // Only resends the audience pageview; the fragments' lists are refreshed elsewhere.
        onReturnedFromLaunch();
    }

    public void updateHeader() {
        try {
            // The header shows the day name, the formatted day and the month name.
            String dayname = AppClass.instance.getShortDayNameForTime(timeNav.timeMillis());
            TextView tv = (TextView) findViewById(R.id.menutitle);

            Date date = new Date(timeNav.timeMillis());
            Calendar d = Calendar.getInstance(defaultTimeZone);
            d.setTimeInMillis(date.getTime());
            // Calendar.MONTH is 0-based, which matches an index into the months array starting at
            // January.
            int monthIndex = d.get(Calendar.MONTH);
            String[] months = getResources().getStringArray(R.array.months);
            tv.setText((String.format("%s, %s %s", dayname, Emise.formatDayOfWeek(date), months[monthIndex])));

            TextView code = (TextView) findViewById(R.id.menu_code);
            // Position 0 hides the channel number.
            code.setVisibility(channel.position == 0 ? View.GONE : View.VISIBLE);
            code.setText(Integer.toString(channel.position));

        } catch (Exception ex) { }
    }

    public void onClickBack(final View target) {
        // The flag is set before finish so it is in place while the screen closes.
        AppClass.backPressed = true;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        try {
            // The first read copies base time and day and turns off followNow. The day is needed
            // before buildDayButtons, which marks that day's button.
            final MainActivity.TimeNavInfo tnip = getIntent().getParcelableExtra("tni");
            if (tnip != null) {
                this.timeNav.baseTime = tnip.baseTime;
                this.timeNav.dayIndex = tnip.dayIndex;
                this.timeNav.followNow = false;
            }

            selectedGenres.clear();
            // pendingGenres is copied before it is cleared.
            if (pendingGenres != null) selectedGenres.addAll(pendingGenres);
            pendingGenres = null;

            setContentView(R.layout.tab_channel_weekprog2);

            buildDayButtons(timeNav.dayIndex);

            this.channel = (Channel) getIntent().getParcelableExtra("channel");
            final MainActivity.TimeNavInfo tni = getIntent().getParcelableExtra("tni");
            if (tni != null) {
                this.timeNav.dayIndex = tni.dayIndex;
            }

            updateHeader();

            final ImageView logo = (ImageView) findViewById(R.id.menulogo);
            final Bitmap bitmap = AppClass.instance.getChannelLogo(this.channel.remoteId);
            final TextView channelName = (TextView) findViewById(R.id.menu_channelname);
            if (bitmap != null) {
                logo.setImageBitmap(bitmap);
                // INVISIBLE keeps the name's space in the layout while the logo shows.
                channelName.setVisibility(View.INVISIBLE);
            } else {
                channelName.setText(this.channel.name);
                channelName.setVisibility(View.VISIBLE);
                // Without a cached logo the name shows meanwhile, and the name view is passed to
                // the loader with the logo view.
                AppClass.instance.loadImageFull(
                        0,
                        logo,
                        AppClass.dataStore.getChannel(this.channel.remoteId).logo,
                        5, false, channelName, false);
            }

            pagerAdapter = new DayPagerAdapter(getSupportFragmentManager());

            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            // One page on each side of the current one is kept.
            pager.setOffscreenPageLimit(1);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // selectDay sets timeNav.dayIndex first, so the later updateHeader reads
                        // the new day.
                        selectDay(position, true);

                        DayFragment fr = currentDayFragment();
                        if (fr != null) fr.onPageShown();
                        updateHeader();
                        refreshPage();

                    } catch (Exception ignore) {
                    }
                }
            });

            // The listener is added first, so a jump to a later day fires onPageSelected, which
            // refreshes and sends the pageview. Day 0 fires no page change, so the pageview is
            // sent directly.
            if (timeNav.dayIndex > 0) pager.setCurrentItem(timeNav.dayIndex, false);
            else refreshPage();

        } catch (Exception ex) { }
        AppClass.trackResourceWithFlag(R.string.ga_channel_page, true);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first back press goes through onClickBack so backPressed is set; key repeats go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onClickBack(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both saving overrides store nothing and skip super, so no state, fragment state included, is
     * saved; with super.onCreate(null) the screen rebuilds from its intent.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onResume() {
        try {
            // Reminder ids are reloaded before the refresh so icons match the store after
            // returning from elsewhere.
            alarmEmiseIds = AppClass.dataStore.getAlarmEmiseIds();
            DayFragment f = currentDayFragment();
            if (f != null) f.refreshList(false);
        } catch (Exception ex) { }
        super.onResume();
        if (!inForeground) showInterstitial();
    }

    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    void showInterstitial() {
        if (AppClass.adsDisabled) return;
        try {
            if (AppClass.overlayAd != null && AppClass.overlayAd.isLoaded()) {
                // An ad is shown only if none was ever shown or more than hoursToMillis(0.5f) ms
                // have passed; the time is also saved to preferences.
                if (AppClass.lastTimestamp == 0 || System.currentTimeMillis() - AppClass.lastTimestamp > BitmapUtils.hoursToMillis(0.5f)) {
                    AppClass.overlayAd.show();
                    AppClass.lastTimestamp = System.currentTimeMillis();
                    getPreferences(Context.MODE_PRIVATE).edit().putLong("lastInterstitialTime", AppClass.lastTimestamp).apply();
                }
            } else if (AppClass.overlayAd == null) {
                AppClass.instance.loadOverlayAd();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        try {
            final AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", MainActivity.ScreenName.ProgramStacji.name());
            event.addExtraParameter("Type", "listing");
            // The channel name sits in its own try, so the event is still sent if the channel is
            // missing.
            try { event.addExtraParameter("channel", channel.name); } catch (Exception ex) { }

            event.sendEvent();
        } catch (final Exception ignored) {
        }
    }

    private void selectDay(int day, boolean scrollToView) {

        timeNav.dayIndex = day;
        for (Button btn : dayButtons) {
            // Buttons are matched by the day index stored in their tag.
            if (((Integer)btn.getTag()) == day) {
                btn.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
                btn.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
            } else {
                btn.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
                btn.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
            }
        }

        if (scrollToView) try {

            // List order equals tag order because buildDayButtons adds them by index.
            Button btn = dayButtons.get(day);
            int selectedButtonRight = btn.getRight() - dayScroll.getScrollX();
            int selectedButtonLeft = btn.getLeft() - dayScroll.getScrollX();
            // Keeps a margin of a twelfth of the width. E.g. width 1200 gives gap 100; a button at
            // left 1500, width 200 and scrollX 0 ends at 1700 > 1200, so the scroll goes to 1500 -
            // (1200 - 200 - 100) = 600 and the button sits 100 px from the right edge.
            int gap = dayScroll.getWidth() / 12;
            if (selectedButtonLeft < 0)
                dayScroll.smoothScrollTo(btn.getLeft() - gap, 0);
            else if (selectedButtonRight > dayScroll.getWidth())
                dayScroll.smoothScrollTo(btn.getLeft() - (dayScroll.getWidth() - btn.getWidth() - gap), 0);

        } catch (Exception ignore) { }
    }

    private void buildDayButtons(int selectedDay) {

        LinearLayout layout = (LinearLayout) findViewById(R.id.timeline_days_content);
        layout.removeAllViews();

        // The content row is assumed to sit directly in the HorizontalScrollView that selectDay
        // scrolls.
        dayScroll = (HorizontalScrollView) layout.getParent();

        dayButtons = new ArrayList<Button>();
        final View.OnClickListener dayClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int oldDay = pager.getCurrentItem();
                    final Integer dayIndex = (Integer) view.getTag();
                    // A different day goes through the pager, whose listener restyles and scrolls;
                    // the same day only restyles.
                    if (oldDay != dayIndex) pager.setCurrentItem(dayIndex, false);
                    else selectDay(dayIndex, false);
                } catch (Exception ignore) {
                }
            }
        };

        Calendar calendar = Calendar.getInstance(defaultTimeZone);
        // Fourteen day buttons with the unlocked feature, seven otherwise, as many as the pager's
        // getProgramDays pages.
        int dayCount = AppClass.instance.hasFeature(ExtraType.TwoWeekProgram)
                ? 14
                : 7;

        LayoutInflater inflater = getLayoutInflater();
        int color = resolveThemeColor(R.attr.white);

        // Layout: a leading gap2 spacer, then buttons separated by gap4days spacers, a margin
        // spacer after the last one and a trailing gap2 spacer.
        int gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2);
        View spacer = new View(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(gap, 10);
        layout.addView(spacer, spacerParams);
        spacer.setBackgroundColor(color);

        for (int i = 0; i < dayCount; i++) {

            Button button = (Button) inflater.inflate(R.layout.timebar_item_d, layout, false);

            button.setText(AppClass.instance.getDisplayDayName(i, calendar));
            button.setOnClickListener(dayClick);
            // The tag is the day index used by the click listener and by selectDay.
            button.setTag(i);

            if (i == selectedDay) {
                button.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
                button.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
            } else {
                button.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
                button.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
            }

            layout.addView(button);
            dayButtons.add(button);

            if (i < dayCount - 1) {
                gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap4days);

                spacer = new View(this);
                spacerParams = new LinearLayout.LayoutParams(gap, 10);
                layout.addView(spacer, spacerParams);
                spacer.setBackgroundColor(color);

            } else {
                gap = getResources().getDimensionPixelSize(R.dimen.timebar_button_margin);
                spacer = new View(this);
                spacerParams = new LinearLayout.LayoutParams(gap, 10);
                layout.addView(spacer, spacerParams);
                spacer.setBackgroundColor(color);
            }
        }

        gap = getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2);
        spacer = new View(this);
        spacerParams = new LinearLayout.LayoutParams(gap, 10);
        layout.addView(spacer, spacerParams);
        spacer.setBackgroundColor(color);
    }
}
