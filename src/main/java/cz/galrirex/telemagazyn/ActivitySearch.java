/*
 * Searches TV emissions by phrase and shows the results in a pager, optionally split into one page
 * per program day chosen from a horizontal day strip. onCreate builds the strip, reads the initial
 * query from the intent and calls search, which loads in the background and hands the list to
 * showResults; showResults installs a fresh one-page ResultsPagerAdapter that passes the shared
 * results list to every SearchFragment. Tapping a day swaps in an adapter with one page per
 * program day, and tapping the highlighted day again returns to the single page. timeNav.dayIndex
 * is the shared day state, with -1 meaning no day chosen, and it must be set before an adapter is
 * installed because pages read it when they are created. The genre popup edits selectedGenres and
 * refreshes the visible pages, while idsAlarms, reloaded in onResume, tracks which emissions have
 * alarms.
 */
package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.helpers.AlarmDialog;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActivitySearch extends BaseActivity {

    /**
     * dayIndex is -1 for the undivided results page; otherwise it equals both the pager position
     * and the tag of the highlighted day button.
     */
    MainActivity.TimeNavInfo timeNav = new MainActivity.TimeNavInfo();

    ViewPager pager;
    ResultsPagerAdapter adapter;

    EditText searchField;

    String searchQuery;
    ArrayList<Emise> results;

    ArrayList<Button> timelineButtons;
    HorizontalScrollView timelineScroll;

    List<String> idsAlarms;

    Database.SearchResponse searchResponse;

    public SearchFragment currentFragment() {
        return fragmentAt(pager.getCurrentItem());
    }

    /**
     * Locates the page's view by its "tlm:fragment" tag plus position and reads the SearchFragment
     * from that view's parent tag; returns null when no attached view carries the tag.
     */
    public SearchFragment fragmentAt(int position) {
        View v = pager.findViewWithTag("tlm:fragment"+position);
        if(v == null) return null;
        return (SearchFragment) ((View) v.getParent()).getTag();
    }

    /**
     * Null or one-character queries skip loading and just clear the pager; for example "a" shows
     * an empty page while "ab" starts a background load.
     */
    public void search(final String query) {
        if(query != null && query.length() > 1) {
            AppClass.trackResourceSafe(R.string.ga_phrase_search);
            AppClass.runBackgroundTask(getSelf(), 3, new LoadCallback() {

                List<Emise> r;

                @Override
                public void load() {
                    // Reset first so the fallback check below sees only this run's outcome.
                    r = null;
                    // Phrase matches are preferred; only when they are missing or empty does the
                    // code fall back to upcoming matches from the current time.
                    searchResponse = AppClass.dataStore.findByPhrase(query);
                    if(searchResponse != null && searchResponse.results != null && searchResponse.results.size() > 0)
                        r = searchResponse.results;
                    if(r == null || r.isEmpty())
                        r = AppClass.dataStore.findUpcomingByPhrase(query, System.currentTimeMillis());
                }

                @Override
                public void onLoaded() {
                    // Runs after load; a non-empty result hides the keyboard and shows the list,
                    // anything else shows an empty page plus a toast. searchResponse is cleared
                    // afterwards, so it holds data only during a load.
                    setWorkIndicatorVisible(false);
                    if(r != null && r.size() > 0) {
                        hideKeyboard(searchField);
                        searchField.clearFocus();
                        showResults((ArrayList<Emise>) r);
                    } else {
                        showResults(new ArrayList<Emise>());
                        showToastResource(R.string.search_empty);
                    }
                    searchResponse = null;
                }

                @Override
                public void onError(Throwable e) {
                    // Reusing onLoaded always ends in the empty-page toast here: a throw from
                    // findByPhrase leaves r null, and the fallback is only reached when r is null
                    // or empty.
                    onLoaded();
                }
            });
        } else {
            showResults(new ArrayList<Emise>());
        }
    }

    private boolean hasMultiplePages() {
        return adapter.getCount() > 1;
    }

    /**
     * Assigning results before creating the adapter matters, because instantiateItem copies this
     * field into each page. selectDay(-1) matches no button tag, so every day is unhighlighted,
     * and the new one-page adapter rebuilds the pages from the new list.
     */
    public void showResults(ArrayList<Emise> r) {
        results = r;

        try{
            selectDay(-1, false);

            timeNav.followNow = false;

            adapter = new ResultsPagerAdapter(getSupportFragmentManager(), 1);
            pager.setAdapter(adapter);
        }
        catch(Exception e) {}
    }

    /**
     * Rows of the genre popup; it holds the same Genre objects as the activity's genres list, so
     * toggling a row's selected flag changes that list directly. Index 0 is the "all" entry.
     */
    private class GenreAdapter extends ArrayAdapter<Genre> {
        public GenreAdapter(ArrayList<Genre> list) {
            super(ActivitySearch.this, R.layout.popupf_row, list);
            genres = list;
        }

        private ArrayList<Genre> genres;

        /**
         * With only the "all" entry present the loop checks nothing and returns true.
         */
        public boolean allSelected() {
            // the first entry is the "all" item and is not checked
            boolean first = true;
            for(Genre g : genres) {
                if(first) {
                    first = false;
                    continue;
                }
                if(!g.selected)
                    return false;
            }
            return true;
        }

        /**
         * Also sets the "all" entry at index 0.
         */
        public void setAllSelected(boolean on) {
            for(Genre g : genres)
                g.selected = on;
        }

        /**
         * Reuses a LinearLayout convert view or inflates a new row; any failure yields null.
         */
        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            LinearLayout ret = null;
            try{
                Genre genre = genres.get(position);
                if(oldView instanceof LinearLayout)
                    ret = (LinearLayout) oldView;
                else
                    ret = (LinearLayout) getLayoutInflater().inflate(R.layout.popupf_row, parent, false);
                TextView label = (TextView) ret.findViewById(R.id.label);
                View colo = ret.findViewById(R.id.colostrip);
                ImageView check = (ImageView) ret.findViewById(R.id.checkbox);

                colo.setBackgroundColor(AppClass.dataStore.getGenreColor(genre));

                label.setText(genre.genreName);

                if(genre.selected)
                    check.setImageResource(R.drawable.apptheme_btn_check_on_holo_light);
                else
                    check.setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
            }catch(Throwable e) {
                ret = null;
            }
            return ret;
        }
    }

    /**
     * Empty means no genre filter; otherwise it holds the checked genres or a single placeholder.
     */
    ArrayList<Genre> selectedGenres = new ArrayList<Genre>();

    /**
     * Rebuilds checkbox state from selectedGenres before showing the popup: everything is cleared,
     * then rows whose genreId matches a selected genre are checked, and an empty selection checks
     * every row including "all". Example: selectedGenres={Sport} leaves only Sport checked. The
     * placeholder id matches no row, so then nothing starts checked.
     */
    private void showCategoryFilter(View anchorView) {
        for(Genre g : genres)
            g.selected = false;

        for(Genre g : selectedGenres) {
            g.selected = true;
            for(Genre gg : genres)
                if(gg.genreId.equals(g.genreId)) {
                    gg.selected = true;
                }
        }

        if(selectedGenres.isEmpty()) {
            for(Genre gg : genres)
                gg.selected = true;
        }

        final ListPopupWindow window = new ListPopupWindow(this);
        window.setModal(true);
        final GenreAdapter adapter = new GenreAdapter(genres);
        window.setAdapter(adapter);
        window.setAnchorView(anchorView);
        window.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));

        // Refreshes the current page and its neighbours; fragmentAt returns null at the pager's
        // ends or with a one-page adapter, hence the separate try blocks.
        final Runnable refreshPages = new Runnable() {
            @Override
            public void run() {
                currentFragment().refresh(true);
                try{
                    fragmentAt(pager.getCurrentItem()+1).refresh(true);}
                catch(Exception e) {}
                try{
                    fragmentAt(pager.getCurrentItem()-1).refresh(true);}
                catch(Exception e) {}
            }
        };

        // A checked "all" row leaves selectedGenres empty, meaning no filter. If no row is
        // checked, a placeholder genre with id "___" is added so the list is not empty (which
        // would read as "all"), and a toast is shown.
        final Runnable applyGenres = new Runnable() {
            @Override
            public void run() {
                selectedGenres.clear();
                if(!genres.get(0).selected){
                    for(Genre g : genres)
                        if(g.selected)
                            selectedGenres.add(g);
                    if(selectedGenres.isEmpty()) {
                        Genre gg = new Genre(null);
                        gg.genreId = "___";
                        gg.genreName = "";
                        selectedGenres.add(gg);
                        showToastResource(R.string.selectSome);
                    }
                }
                refreshPages.run();
            }
        };

        // Reports a page view on close and tracks filter use only when a filter is active.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    window.dismiss();

                    reportPageView();
                    if(selectedGenres.size() > 0)
                        AppClass.trackResourceSafe(R.string.ga_program_filter);
                }
                catch(Exception e) {}
            }
        });
        // The clicked row's checkbox image is updated directly; notifyDataSetChanged is called
        // only when the "all" row must change too. Example: with everything checked, unchecking
        // Sport makes oldAll true and allSelected false, so "all" is unchecked.
        window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Genre clicked = genres.get(position);
                    Genre first = genres.get(0);

                    // Row 0 flips every row, itself included, to the opposite of its own state.
                    if(position == 0) {
                        adapter.setAllSelected(!clicked.selected);
                        adapter.notifyDataSetChanged();

                        applyGenres.run();
                        return;
                    }

                    boolean oldAll = adapter.allSelected();
                    clicked.selected = !clicked.selected;

                    if(clicked.selected) {
                        ((ImageView) view.findViewById(R.id.checkbox)).setImageResource(R.drawable.apptheme_btn_check_on_holo_light);

                        if(!oldAll && adapter.allSelected()) {
                            first.selected = true;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        ((ImageView) view.findViewById(R.id.checkbox)).setImageResource(R.drawable.apptheme_btn_check_off_holo_light);

                        if(oldAll && !adapter.allSelected()) {
                            first.selected = false;
                            adapter.notifyDataSetChanged();
                        }
                    }

                    applyGenres.run();
                }catch(Exception e) {}
            }
        });

        window.show();
    }

    /**
     * Stays empty until onClickCategoryFilter fills it, with the "all" entry at index 0.
     */
    ArrayList<Genre> genres = new ArrayList<Genre>();

    /**
     * Fills timeline_days_content with a leading spacer, the day buttons separated by gaps, and
     * trailing spacers; the content's parent must be the HorizontalScrollView that selectDay
     * scrolls. selected highlights that index, and -1 highlights none.
     */
    private void buildTimeline(int selected) {
        try{
            LinearLayout layout = (LinearLayout) findViewById(R.id.timeline_days_content);
            layout.removeAllViews();
            timelineScroll = (HorizontalScrollView) layout.getParent();
            final ArrayList<Button> buttons = new ArrayList<Button>();
            timelineButtons = buttons;

            // A new day moves the pager to that page, first installing a multi-day adapter if the
            // single page is showing. Example: tapping day 3 from the results page creates the
            // program-days adapter and jumps to page 3. For day 0 the jump is skipped, since a new
            // adapter already starts at page 0.
            View.OnClickListener dayClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        int prevDay = timeNav.dayIndex;
                        Integer day = (Integer) view.getTag();
                        if(prevDay != day.intValue()) {
                            // Called before setAdapter so the new pages see a non-negative
                            // dayIndex when they are instantiated.
                            selectDay(day, false);

                            if(adapter.getCount() < AppClass.getProgramDays()) {
                                adapter = new ResultsPagerAdapter(getSupportFragmentManager(), AppClass.getProgramDays());
                                pager.setAdapter(adapter);
                                if(day.intValue() > 0)
                                    pager.setCurrentItem(day.intValue(), false);
                            }
                            else {
                                pager.setCurrentItem(day.intValue(), false);
                            }

                            reportPageView();
                        }
                        else {
                            // Tapping the highlighted day clears the highlight; the adapter is
                            // rebuilt only if several pages are showing.
                            selectDay(-1, false);

                            if(hasMultiplePages()) {
                                adapter = new ResultsPagerAdapter(getSupportFragmentManager(), 1);
                                pager.setAdapter(adapter);
                            }
                        }
                    }catch(Throwable e) {}
                }
            };
            // The button count depends on the feature flag (14 or 7), as the pager page count
            // from AppClass.getProgramDays() does. The tag i doubles as the pager position.
            int days = AppClass.instance.hasFeature(ExtraType.TwoWeekProgram) ?
                    14 : 7;
            LayoutInflater inflater = getLayoutInflater();
            // The spacers are sized by dimension resources for width with a fixed height of 10
            // pixels.
            layout.addView(new View(this), new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2), 10));
            Calendar cal = Calendar.getInstance(defaultTimeZone);
            int i = 0;
            while(i < days) {
                Button b = (Button) inflater.inflate(R.layout.timebar_item_d, layout, false);
                b.setText(AppClass.instance.getDisplayDayName(i, cal));
                b.setOnClickListener(dayClick);
                b.setTag(i);
                if(i == selected) {
                    b.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
                    b.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
                }
                else {
                    b.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
                    b.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
                }

                // Incremented before the gap choice, so the last button is followed by
                // timebar_button_margin instead of a day gap.
                i += 1;
                layout.addView(b);
                buttons.add(b);
                if(i < days)
                    layout.addView(new View(this), new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap4days), 10));
                else
                    layout.addView(new View(this), new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timebar_button_margin), 10));
            }
            layout.addView(new View(this), new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timebar_buttons_gap2), 10));

            timelineButtons = buttons;
        }
        catch(Exception e) {}
    }

    /**
     * Highlights the button whose tag equals day. When update is set, the strip scrolls so that
     * button is visible with a margin of one twelfth of the strip width. Example: width 1200 gives
     * ofs 100; a button cut off on the left scrolls so that 100px show before it, and one cut off
     * on the right ends 100px inside the right edge.
     */
    private void selectDay(int day, boolean update) {
        timeNav.dayIndex = day;

        for(Button b : timelineButtons) {
            if((Integer) b.getTag() == day) {
                b.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bts));
                b.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_on)));
            }
            else {
                b.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_timeline_bt));
                b.setTextColor(getResources().getColor(MainActivity.themedResource(R.color.timebar_text_off)));
            }
        }

        if(update)
        try{
            Button b = timelineButtons.get(day);
            int left = b.getLeft() - timelineScroll.getScrollX();
            int right = b.getRight() - timelineScroll.getScrollX();
            int ofs = timelineScroll.getWidth() / 12;

            if(left < 0)
                timelineScroll.smoothScrollTo(b.getLeft() - ofs, 0);
            else if(right > timelineScroll.getWidth())
                timelineScroll.smoothScrollTo(b.getLeft() - (timelineScroll.getWidth() - b.getWidth() - ofs), 0);
        }catch(Exception e) {}
    }

    /**
     * pageCount is either 1 for the whole result list or the number of program days; every page is
     * a new SearchFragment.
     */
    public class ResultsPagerAdapter extends FragmentStatePagerAdapter {
        private int pageCount;

        public ResultsPagerAdapter(FragmentManager fm, int pages) {
            super(fm);
            pageCount = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if(object instanceof SearchFragment)
                ((SearchFragment)object).activity = null;
            super.destroyItem(container, position, object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            //NOP
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return new SearchFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            if(ret instanceof SearchFragment) {
                SearchFragment frag = (SearchFragment) ret;
                frag.activity = ActivitySearch.this;
                frag.results = results;

                if(frag.getArguments() == null) {
                    Bundle params = new Bundle();
                    params.putInt("ed", position);
                    params.putBoolean("ech", timeNav.dayIndex == -1);
                    frag.setArguments(params);
                }
            }
            return ret;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Sends the audience page-view event through onReturnedFromLaunch.
     */
    public void reportPageView() {
        onReturnedFromLaunch();
    }

    /**
     * The Emise comes from the tapped view's tag. An existing alarm is removed at once; otherwise
     * the alarm must be allowed before the time dialog opens. In the dialog callback, rank indexes
     * the notifTimesMins array, for example rank 1 picks its second entry. idsAlarms is checked
     * again because it may have changed while the dialog was open, and checkAlarmSlot must accept
     * the time before the alarm is added.
     */
    public void onClickAlarmIco(View view) {
        final Emise emise = (Emise) BitmapUtils.getTagOfType(view, Emise.class);
        if(idsAlarms.contains(emise.emissionId)) {
            idsAlarms.remove(emise.emissionId);
            AppClass.dataStore.removeAlarm(emise.emissionId, null);
            currentFragment().refresh(false);
            return;
        }
        if(!BitmapUtils.checkAlarmAllowed(emise, getSelf()))
            return;

        AlarmDialog dlg = new AlarmDialog(emise, true, new AlarmDialog.AlarmTimeListener() {
            @Override
            public void onTimeSelected(int rank) {
                try{
                    int time = getResources().getIntArray(R.array.notifTimesMins)[rank];
                    if(idsAlarms.contains(emise.emissionId)) {
                        idsAlarms.remove(emise.emissionId);
                        AppClass.dataStore.removeAlarm(emise.emissionId, null);
                        currentFragment().refresh(false);
                        return;
                    }
                    else if(BitmapUtils.checkAlarmSlot(emise, getSelf(), time)) {
                        AppClass.dataStore.addAlarm(emise, time, AppClass.dataStore.getBroadcastDetail(emise.broadcastId, emise.episodeNumber, emise.seasonNumber));
                        idsAlarms.add(emise.emissionId);
                        currentFragment().refresh(false);
                    }
                }catch (Exception e) {}
            }
        });
        dlg.show(getSupportFragmentManager(), "AlarmPopup");
    }

    public void onClickBack(View v) {
        finish();
    }

    /**
     * Builds the genre list once: an "all" entry with an empty id and a localized name, followed
     * by the stored genres. The popup opens only when the list is non-empty.
     */
    public void onClickCategoryFilter(View view) {
        try{
            if(genres == null || genres.isEmpty()) {
                genres = new ArrayList<Genre>();
                Genre gAll = new Genre(null);
                gAll.genreName = getString(R.string.all_aud);
                gAll.genreId = "";
                genres.add(gAll);
                genres.addAll(AppClass.dataStore.getGenres());
            }
        }
        catch(Exception e) {}
        if(genres.size() > 0)
            showCategoryFilter(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null discards any saved state, matching the empty onSaveInstanceState overrides.
        super.onCreate(null);
        AppClass.trackResourceWithFlag(R.string.ga_search_results_page, true);
        timeNav.dayIndex = -1;
        timeNav.followNow = false;
        setContentView(R.layout.tab_search2);

        // The strip must exist before search, because showResults calls selectDay, which walks
        // timelineButtons.
        buildTimeline(timeNav.dayIndex);

        searchField = (EditText) findViewById(R.id.top_search);
        searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        searchQuery = getIntent().getStringExtra("ed");
        searchField.setText(searchQuery);
        // The pager is looked up before search, since a short query calls showResults
        // synchronously and that sets the pager's adapter.
        pager = (ViewPager) findViewById(R.id.pager);
        search(searchQuery);

        try{
            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The hit zone is the right compound drawable's width plus 30px from the
                        // field's right edge; a press there is left to default handling, while a
                        // press elsewhere on a focused field opens the keyboard and is consumed.
                        if(event.getRawX() >= (searchField.getRight() - 30 - searchField.getCompoundDrawables()[2].getBounds().width())) {
                            return false;
                        }
                        else if(searchField.hasFocus()) {
                            showKeyboard(searchField);
                            return true;
                        }
                        else
                            return false;
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP) {
                        // tap on the right drawable clears the field
                        if(event.getRawX() >= (searchField.getRight() - 30 - searchField.getCompoundDrawables()[2].getBounds().width())) {
                            searchField.setText("");
                            hideKeyboard(searchField);
                            searchField.clearFocus();
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The trimmed text needs at least 2 characters, the same limit search
                    // enforces; shorter input shows a toast and clears the stored query.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchQuery = searchField.getText().toString().trim();
                        if(searchQuery != null && searchQuery.trim().length() >= 2) {
                            search(searchQuery);
                        }
                        else {
                            showToast(getString(R.string.searchtext_too_short));
                            searchQuery = null;
                        }
                        return true;
                    }
                    return false;
                }
            });
        }catch(Exception e) {}

        // Keeps the day strip's highlight and scroll position in step with swiping.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                try{
                    selectDay(position, true);
                }catch(Exception e) {}
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        // Keeping one page on each side alive lets refreshPages reach the neighbouring pages.
        pager.setOffscreenPageLimit(1);
        reportPageView();
    }

    /**
     * Both overloads save nothing, pairing with onCreate(null) and the adapter's ignored
     * restoreState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //NOP    don't store state
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        //NOP    don't store state
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press finishes the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onClickBack(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        try{
            // idsAlarms is first loaded here, after onCreate, so onClickAlarmIco has it; the
            // current page is refreshed afterwards so its alarm icons match alarms changed
            // elsewhere.
            idsAlarms = AppClass.dataStore.getAlarmEmiseIds();

            SearchFragment frag = currentFragment();
            if(frag != null)
                frag.refresh(false);
        }
        catch(Exception e) {}
        super.onResume();
    }

    @Override
    void onReturnedFromLaunch() {
        // Clears launchedExternally, then sends a partial page-view event tagged with the search
        // results screen name.
        launchedExternally = false;

        try{
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", getString(R.string.ga_search_results_page));
            event.sendEvent();
        }catch(Exception e) {}
    }
}
