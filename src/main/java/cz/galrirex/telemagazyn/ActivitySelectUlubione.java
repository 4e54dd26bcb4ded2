/*
 * Lets the user pick favourite channels for a new or existing favourites list and then saves that
 * choice. onCreate fills favorites, a map from channel remoteId to a selected flag, either from
 * saved state or from the list named by FAV_ID_EXTRA. It then loads the named channels from the
 * data store into allChannels, sorts them by name and hands the filtered rows to ChannelAdapter.
 * The group spinner, the search field and the select-all box rebuild allChannels or rewrite
 * favorites, and a row tap toggles one entry. Each change to the selection ends in
 * refreshSelection, whose snackbar action runs saveAndExit to write the list and close.
 */
package cz.galrirex.telemagazyn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.ChannelGroup;
import cz.galrirex.telemagazyn.model.FavList;
import cz.galrirex.telemagazyn.model.GroupEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitySelectUlubione extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {
    private Spinner groupSpinner;
    private CheckBox selectAllCheck;
    /**
     * Keyed by channel remoteId; a deselected channel keeps its entry with false, so anything
     * counting favourites must check the value, as countSelected and isFavorite do.
     */
    private HashMap<Integer, Boolean> favorites;
    /**
     * Intent extra with the id of the list to edit; when it is absent it reads as -1, which means
     * a new list is created.
     */
    public static String FAV_ID_EXTRA = "kfid";
    /**
     * Channels stored in the list when it was loaded, in stored order; saveAndExit puts the ones
     * still selected first so that order is kept.
     */
    private ArrayList<Channel> initialChannels = new ArrayList<>();
    private EditText searchField;
    private View searchBar;
    /**
     * Trimmed filter text, or null when the field is empty; buildItems reads it on every rebuild.
     */
    private String searchQuery;
    /**
     * Source rows for the adapter: every named channel, or those of the chosen group, sorted by
     * name. Select-all acts on this whole list, including rows hidden by the search filter.
     */
    ArrayList<Channel> allChannels = new ArrayList<>();
    /**
     * True when no list id was passed, in which case saveAndExit creates a list instead of
     * overwriting one.
     */
    boolean isNewList;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        onReturnedFromLaunch();
        setContentView(R.layout.activity_select_ulubione);

        groupSpinner = (Spinner) findViewById(R.id.spinner);

        selectAllCheck = (CheckBox) findViewById(R.id.check);
        selectAllCheck.setOnCheckedChangeListener(this);

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getSelf());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(llm);


        // After recreation the saved map is used and the intent is read only for the new-list
        // flag, so initialChannels stays empty on that path.
        if(savedInstanceState != null){
            favorites = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("favorites");
            isNewList = getIntent().getIntExtra(ActivitySelectUlubione.FAV_ID_EXTRA, -1) == -1;
        }

        // Reached with no saved state, or with a bundle that lacked the map, so the selection is
        // loaded from the intent.
        if(favorites == null){
            favorites = new HashMap<>();
            int favListId = getIntent().getIntExtra(ActivitySelectUlubione.FAV_ID_EXTRA, -1);
            if(favListId == -1){
                isNewList = true;
            } else {
                FavList favList = AppClass.dataStore.getFavList(favListId);
                if (favList != null) {
                    try {
                        ArrayList<Channel> channels =  AppClass.dataStore.loadFavListChannels(favList.listId, false, true);
                        for (Channel chan : channels) {
                            favorites.put(chan.remoteId, true);
                            initialChannels.add(chan);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unknown list id: the activity is asked to close, but the rest of onCreate
                    // still runs.
                    finish();
                }
            }
        }


        // Shows the snackbar at once when an existing list already has selected channels.
        refreshSelection();
        allChannels.clear();
        // Null entries and channels without a name are skipped because sorting and section headers
        // read name.
        if (AppClass.dataStore.channels != null) {
            for (Channel cn : AppClass.dataStore.channels)
                if (cn != null && cn.name != null)
                    allChannels.add(cn);
        }

        sortChannels(allChannels);
        ArrayList<Object> filtered = buildItems();

        adapter = new ChannelAdapter(filtered);
        recycler.setAdapter(adapter);



        searchBar = findViewById(R.id.top_search);
        searchField = (EditText) searchBar;


        try {

            searchField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                    // clear icon at the right.
                    final int DRAWABLE_RIGHT = 2;

                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        // a tap on the clear icon at the right edge empties the field
                        if(event.getRawX() >= (searchField.getRight() - 30 - searchField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            searchField.setText("");
                            getSelf().hideKeyboard(searchField);
                            searchField.clearFocus();
                            // Consuming the event stops the tap from also moving the cursor into
                            // the field.
                            return true;
                        }
                    }
                    return false;
                }
            });

            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke, so the list follows the text without pressing
                    // search.
                    applyFilter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The search key only trims the text and hides the keyboard; the text watcher
                    // has already filtered.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchQuery = searchField.getText().toString().trim();
                        if (searchQuery != null && searchQuery.trim().length() >= 1) {
                            hideKeyboard(searchField);
                        }
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
        }

        setupSpinner();
    }

    /**
     * Whitespace-only input counts as no filter; for example " tv " becomes "tv". The adapter gets
     * a new list, not an edited one.
     */
    private void applyFilter(String query) {
        query = query.trim();
        if (query.isEmpty()) {
            searchQuery = null;
        } else {
            searchQuery = query;
        }
        adapter.items = buildItems();
        adapter.notifyDataSetChanged();
    }

    // Flags the first channel of each initial letter so its row shows the letter.
    private void markSectionHeaders(ArrayList<Object> list) {
        // '.' starts as the previous letter, so the first channel is flagged unless its name also
        // starts with '.'.
        char lastHeader = '.';
        for (Object o : list) {
            if (o instanceof Channel) {
                Channel cn = (Channel) o;
                char initial = cn.name.charAt(0);
                // The group field doubles as the header flag: 1 shows the letter, 0 hides it. The
                // comparison is case-sensitive, so names Alfa, Ant, Beta give 1, 0, 1, and alfa
                // after Ant gives 1.
                cn.group = (initial != lastHeader) ? 1 : 0;
                lastHeader = initial;
            }
        }
    }

    /**
     * A negative index means any group and reloads every named channel. Otherwise the index
     * selects from getChannelGroups, and the full group fetched by id is mapped entry by entry to
     * channels. In both cases buildItems reapplies the current search. A failure is printed and
     * the adapter is not refreshed.
     */
    private void loadGroup(int groupIndex) {
        if (groupIndex < 0) {
            allChannels.clear();
            if (AppClass.dataStore.channels != null) {
                for (Channel cn : AppClass.dataStore.channels)
                    if (cn != null && cn.name != null)
                        allChannels.add(cn);
            }
            sortChannels(allChannels);
            adapter.items = buildItems();
            adapter.notifyDataSetChanged();
            return;
        }

        try {
            List<ChannelGroup> groups = AppClass.dataStore.getChannelGroups();
            // Spinner positions line up with this list because setupSpinner built its names from
            // the same call.
            ChannelGroup group = groups.get(groupIndex);
            ChannelGroup full = AppClass.dataStore.getChannelGroup(group.groupId);

            allChannels.clear();
            for (GroupEntry e : full.entries) {
                Channel cn = AppClass.dataStore.getChannel(e.channelId);
                if (cn != null && cn.name != null) {
                    allChannels.add(cn);
                }
            }
            sortChannels(allChannels);
            adapter.items = buildItems();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry 0 is the fixed "dowolny" option, followed by one entry per group in getChannelGroups
     * order. A failure leaves the spinner without entries or listener.
     */
    private void setupSpinner() {
        try {
            List<ChannelGroup> groups = AppClass.dataStore.getChannelGroups();
            List<String> names = new ArrayList<>();
            names.add("dowolny");
            for (ChannelGroup g : groups) {
                names.add(g.name);
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_item, names);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupSpinner.setAdapter(spinnerAdapter);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 becomes -1, the all-channels case; position n picks group n-1.
                    loadGroup(position - 1);
                    // After a group switch the box is recomputed against the new allChannels,
                    // without touching favorites.
                    syncSelectAllCheck();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Indefinite snackbar that stays while at least one channel is selected; snackbarShown decides
     * between creating it and only changing its text.
     */
    Snackbar snackbar;
    boolean snackbarShown;

    /**
     * A positive count creates or updates the snackbar, and zero dismisses it. For example, 22
     * gives "22 stacje", 12 gives "12 stacji" and 1 gives "1 stacja".
     */
    private void showSelectionSnackbar(int count) {
        // Polish plural forms: 1 gives "stacja", counts ending in 2–4 (but not 12–14) give
        // "stacje", and the rest give "stacji".
        if (count > 0) {
            String label = count + " stacji";
            if (count == 1) label = "1 stacja";
            else if (count % 10 >= 2 && count % 10 <= 4 && (count % 100 < 12 || count % 100 > 14)) label = count + " stacje";

                    if (!snackbarShown) {
                        snackbarShown = true;
                        snackbar = Snackbar.make(findViewById(R.id.root),
                                String.format("%s", label), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction("Gotowe", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The snackbar's "Gotowe" action is the only path in this
                                        // class that calls saveAndExit.
                                        saveAndExit();
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.unlockgreen))
                                .show();
                    } else {
                        snackbar.setText(String.format("%s", label));
                    }
                    // Returning here skips the dismissal below.
                    return;
        }
                // With nothing selected the snackbar is removed, and with it the way to save,
                // until something is picked again.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbarShown = false;
                }
    }

    /**
     * Counts only true values, since deselected channels stay in the map with false.
     */
    int countSelected() {
        int cnt = 0;
        for (Map.Entry entr : favorites.entrySet()) {
            if(((Boolean)entr.getValue()).booleanValue()){
                cnt+=1;
            }
        }
        return cnt;
    }

    /**
     * A channel that was never touched has no entry and counts as not a favourite.
     */
    boolean isFavorite(int remoteId) {
        if (favorites.get(remoteId) != null) {
            return favorites.get(remoteId).booleanValue();
        }
        return false;
    }

    /**
     * Builds a new list on each call. With a query, it keeps the channels whose searchName
     * contains the lower-cased query, in their sorted order. Header flags are then computed on
     * this filtered list so every visible letter run starts with a header.
     */
    ArrayList<Object> buildItems() {
        ArrayList<Object> result = new ArrayList<>();

        if (TextUtils.isEmpty(searchQuery)) {
            result.addAll(allChannels);
        } else {
            String query = searchQuery.toLowerCase();
            for (Channel c : allChannels) {
                if (c.searchName.contains(query)) {
                    result.add(c);
                }
            }
        }

        markSectionHeaders(result);

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the selection map is saved; the search text and the chosen group are not stored
        // here.
        outState.putSerializable("favorites", favorites);
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open search bar, and otherwise leaves without saving.
        onClickBack(null);
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        try {
            if (selectAllCheck.isChecked()) {
                for (Channel channel : allChannels) {
                    favorites.put(channel.remoteId, true);
                }
            } else {
                for (Channel channel : allChannels) {
                    favorites.put(channel.remoteId, false);
                }
            }
            // Rebinds every row so the heart icons follow the rewritten map.
            adapter.notifyItemRangeChanged(0, adapter.items.size());
        } catch (Exception e) {
        }

        refreshSelection();
    }

    /**
     * Stored order is first the loaded channels that are still selected, in their original order,
     * then the other selected channels in map iteration order; the contains check keeps out
     * duplicates. A new list either replaces all lists with one default list or, with ListMaking,
     * is added under the next id and opened in ActivityChannelListEdit. Each saving path sets
     * result 100.
     */
    private void saveAndExit() {
        try {
            ArrayList<Channel> newFavs = new ArrayList<>();
            if (initialChannels.size() > 0) {
                for (Channel cn : initialChannels) {
                    if (favorites.get(cn.remoteId)) {
                        newFavs.add(cn);
                    }
                }
                for (Map.Entry<Integer, Boolean> entry : favorites.entrySet()) {
                    if (entry.getValue()) {
                        Channel cn = AppClass.dataStore.getChannel(entry.getKey().intValue());
                        if (newFavs.contains(cn) == false) {
                            newFavs.add(cn);
                        }
                    }
                }
            } else {
                for (Map.Entry<Integer, Boolean> entry : favorites.entrySet()) {
                    if (entry.getValue()) {
                        Channel cn = AppClass.dataStore.getChannel(entry.getKey());
                        if (newFavs.contains(cn) == false) {
                            newFavs.add(cn);
                        }
                    }
                }
            }
            if (isNewList) {
                FavList newList = new FavList(null);
                // Without ListMaking only one list is kept: every existing list is deleted and the
                // new one becomes the default with id 1.
                if (AppClass.instance.hasFeature(ExtraType.ListMaking) == false) {
                    for (FavList list : AppClass.dataStore.getLists()) {
                        AppClass.dataStore.deleteList(list.listId);
                    }
                    newList.listName = "Moje ulubione";
                    newList.listId = 1;
                    newList.isDefault = true;
                    AppClass.dataStore.addList(newList);
                    AppClass.dataStore.saveFavListChannels(newFavs, newList.listId, false);
                    setResult(100);
                    finish();
                } else {
                    // The name stays empty here; the edit screen started below receives the list
                    // under "ed".
                    newList.listName = "";
                    newList.listId = AppClass.dataStore.nextListId();
                    newList.isDefault = false;
                    AppClass.dataStore.addList(newList);
                    AppClass.dataStore.saveFavListChannels(newFavs, newList.listId, false);
                    setResult(100);
                    // finish only marks this activity for closing, so the edit screen below is
                    // still started.
                    finish();
                    Intent i = new Intent(getSelf(), ActivityChannelListEdit.class);
                    i.putExtra("ed", newList);
                    startActivity(i);
                }
            } else {
                int listId = getIntent().getIntExtra(FAV_ID_EXTRA, -1);
                // Ids below 0 are not written, but the activity still closes with result 100.
                if (listId >= 0) {
                    AppClass.dataStore.saveFavListChannels(newFavs, listId, false);
                }
                setResult(100);
                finish();
            }
        } catch (Exception e) {
            // On failure the error is reported and the activity stays open.
            ErrorReporter.report(e);
        }
    }

    private void refreshSelection() {
        showSelectionSnackbar(countSelected());
    }

    /**
     * An empty allChannels leaves allSelected true. The listener is detached while setting the box
     * because onCheckedChanged would otherwise select or clear every channel.
     */
    private void syncSelectAllCheck() {
        boolean allSelected = true;
        for (Channel ch : allChannels) {
            if (!isFavorite(ch.remoteId)) {
                allSelected = false;
                break;
            }
        }
        selectAllCheck.setOnCheckedChangeListener(null);
        selectAllCheck.setChecked(allSelected);
        selectAllCheck.setOnCheckedChangeListener(this);
    }

    /**
     * Row for one channel; a tap toggles its entry in favorites and swaps the heart icon in place,
     * without a rebind.
     */
    private class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView alphabetView;
        ImageView logoView;
        ImageView favIcon;
        Channel channel;

        ChannelViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            alphabetView = (TextView) itemView.findViewById(R.id.alphabet);
            logoView = (ImageView) itemView.findViewById(R.id.logo);
            favIcon = (ImageView) itemView.findViewById(R.id.ic_fav);

            itemView.setOnClickListener(this);
            itemView.setClickable(true);
        }

        void bind(Channel channel, boolean letterHeader) {
            this.channel = channel;

            titleView.setText(channel.name);

            // The letter column shows text only on rows that markSectionHeaders flagged.
            alphabetView.setText(letterHeader ? String.format("%s", channel.name.charAt(0)) : "");

            AppClass.instance.loadImageDefault(logoView, channel.logo, 5);
            favIcon.setImageResource(isFavorite(channel.remoteId) ? R.drawable.ic_favorite_24dp : R.drawable.ic_favorite_border_24dp);

        }

        @Override
        public void onClick(View v) {
            boolean isCurrentlyFav = isFavorite(channel.remoteId);
            if (isCurrentlyFav) {
                favorites.put(channel.remoteId, false);
                favIcon.setImageResource(R.drawable.ic_favorite_border_24dp);
            } else {
                favorites.put(channel.remoteId, true);
                favIcon.setImageResource(R.drawable.ic_favorite_24dp);
            }
            // Updates the snackbar count; the select-all box is not resynced after a single tap.
            refreshSelection();
        }
    }

    /**
     * Rows are held as Objects, and only Channel items get view type 1 with a ChannelViewHolder.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Object> items;

        ChannelAdapter(List<Object> list) {
            this.items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 1:
                    View chanView = inflater.inflate(R.layout.row_ulubione_channel, parent, false);
                    holder = new ChannelViewHolder(chanView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1:
                    ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
                    Channel channelItem = (Channel) items.get(position);
                    boolean letterHeader = channelItem.group == 1;
                    channelHolder.bind(channelItem, letterHeader);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof Channel) return 1;
            else return 0;
        }
    }

    /**
     * String.compareTo compares UTF-16 code units, so the order is case-sensitive and not
     * locale-aware: "Zet" sorts before "alfa". markSectionHeaders relies on this order to group
     * initials.
     */
    void sortChannels(ArrayList<Channel> channels) {
        Collections.sort(channels, new Comparator<Channel>() {
            @Override
            public int compare(Channel a, Channel b) {
                return a.name.compareTo(b.name);
            }
        });
    }

    public void onClickGotowe(View view){
    }

    /**
     * With search open, this hides the bar, brings back the title and search icon, and clears the
     * filter. Otherwise it closes without saving.
     */
    public void onClickBack(View view) {
        if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
            hideKeyboard(searchField);
            searchField.setText("");
            applyFilter("");
            findViewById(R.id.toptitle).setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

    ChannelAdapter adapter;

    /**
     * Shows the search bar in place of the title. The icon becomes INVISIBLE, keeping its space,
     * and onClickBack makes it visible again.
     */
    public void onClickSearchIco(View view) {
        findViewById(R.id.top_search).setVisibility(View.VISIBLE);
        findViewById(R.id.toptitle).setVisibility(View.GONE);
        view.setVisibility(View.INVISIBLE);
        showKeyboard(searchField);
    }
}
