/*
 * Lets the user tick channels from the full channel list in AppClass.dataStore, with a live text
 * filter and a fast-scroll letter index. Taps toggle membership in `selected`, and the tapped
 * row's background is changed directly. Channels passed in as "ed" are looked up again by
 * remoteId, so `selected` and `initiallySelected` hold the data store's own instances. Back first
 * closes the search field; otherwise it returns the selected remoteIds as a comma-joined "result"
 * and finishes.
 */
package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Channel select screen
 */
public class ActivityChannelSelect extends BaseActivity {
	public ActivityChannelSelect() { }
	
	private EditText searchField;
	/**
	 * `selected` is in tap order. Channels passed in come first, and new taps are appended.
	 */
	private ArrayList<Channel> selected = new ArrayList<Channel>();
	private ArrayList<Channel> initiallySelected =  new ArrayList<Channel>();
	/**
	 * Reusable buffer returned by filterChannels. Every adapter shares it, so each rebuild clears
	 * the previous adapter's data.
	 */
	private ArrayList<Channel> filtered = new ArrayList<Channel>();
	private ListView listView;

	/**
	 * Trimmed filter text, or null when blank. filterChannels lowercases it.
	 */
	private String query;
	/**
	 * Points at the search field itself, so handleBack checks the field's own visibility.
	 */
	private View searchContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(null);
		setContentView(R.layout.tab_search_channels);
		onReturnedFromLaunch();
		this.listView = (ListView) findViewById(R.id.content_list_view);
		this.searchField = (EditText) findViewById(R.id.top_search);
		this.searchContainer = this.searchField;
		ImageView backIcon = (ImageView) findViewById(R.id.menuicon);
		backIcon.setImageResource(R.drawable.back);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips membership and repaints only this row's background, so no adapter refresh
				// is needed.
				try {
					Channel c = (Channel) view.getTag();
					boolean isSelected = selected.contains(c);
					if (isSelected) {
						selected.remove(c);
						view.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white));
					} else {
						selected.add(c);
						view.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white_selected));
					}
				} catch (Exception e) {
				}
				hideKeyboard(searchField);
			}});
		try {
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke rebuilds the adapter with the new filter.
					applyFilter(s.toString());
				}
			});
			searchField.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// a tap on the right-hand clear icon empties the field
					if(event.getAction()==MotionEvent.ACTION_UP) {
						// Index 2 of getCompoundDrawables is the right-hand drawable. A touch
						// ending within its width plus 30 pixels of the field's right edge counts
						// as a clear tap.
						if(event.getRawX()>=(searchField.getRight()-30-searchField.getCompoundDrawables()[2].getBounds().width())) {
							searchField.setText("");
							hideKeyboard(searchField);
							searchField.clearFocus();
							return true;
						}
					}
				return false;
				}});
			searchField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Filtering already happened in the text watcher. The search action only hides
					// the keyboard when there is a query.
					if(actionId==EditorInfo.IME_ACTION_SEARCH){
						query = searchField.getText().toString().trim();
						if (query==null||query.trim().length()<1)
						{ }
						else
						{
							hideKeyboard(searchField);
						}
						return true;
					}
					return false;
				}});
		} catch (Exception e) {
		}
		selected.clear();
		initiallySelected.clear();
		this.listView.setFastScrollEnabled(true);
		this.listView.setFastScrollAlwaysVisible(true);
		try {
			// Channels whose remoteId is no longer in the data store are dropped from both
			// selection lists.
			ArrayList<Channel> initSelected = getIntent().getParcelableArrayListExtra("ed"); 
			for (Channel e : initSelected) {
				e=AppClass.dataStore.getChannel(e.remoteId);
				if (e!=null) {
					selected.add(e);
					initiallySelected.add(e);
				}
			}
			ChannelAdapter adapter = new ChannelAdapter(filterChannels(AppClass.dataStore.channels));
			adapter.setNotifyOnChange(false);
			this.listView.setAdapter(adapter);
		} catch (Exception ex) { /* no-op */	 }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * hides the search box if it is shown, otherwise returns the selection and closes the activity
	 * @return always <code>true</code>
	 */
	private boolean handleBack()
	{
		// While the search field is visible, back only hides it, clears the filter and restores
		// the title bar, without leaving the screen.
		if (searchContainer!=null&&searchContainer.getVisibility()==View.VISIBLE) {
			searchContainer.setVisibility(View.GONE);
			findViewById(R.id.search_icon).setVisibility(View.VISIBLE);
			hideKeyboard(searchField);
			searchField.setText("");
			applyFilter("");
			ImageView backIcon = (ImageView) findViewById(R.id.menuicon);
			backIcon.setImageResource(R.drawable.back);
			backIcon.setTag(null);
			findViewById(R.id.menutitle).setVisibility(View.VISIBLE);
			return true;
		}
		AppClass.reloadChannels = true;
		returnSelection();
		finish();
		return true;
	}

	/**
	 * prepare a string with IDs of all selected channels, send it back as result
	 */
	private void returnSelection() {
		String result = "";
		for (Channel e : this.selected) {
			if (!this.containsIdentity(this.initiallySelected, e))
				result = result + "," + e.remoteId;
		}
		for (Channel e : this.selected) {
			if (this.containsIdentity(this.initiallySelected, e))
				result = result + "," + e.remoteId;
		}
		Intent data = new Intent();
		data.putExtra("result", result);
		this.setResult(RESULT_OK, data);
	}

	/**
	 * Compares by reference, unlike List.contains. It works because both lists share data store
	 * instances.
	 */
	private boolean containsIdentity(List<Channel> l, Channel c) {
		for (Channel e : l) {
			if (e == c)
				return true;
		}
		return false;
	}

	private boolean hasQuery() {
		return query != null && query.length() > 0;
	}

	/**
	 * Blank or null text becomes a null query. Fast scroll is turned on only for the unfiltered
	 * list, and a new adapter is built each time.
	 */
	private void applyFilter(String queryText) {
		if (queryText == null)
			queryText = "";
		queryText = queryText.trim();
		if (queryText.isEmpty())
			queryText = null;
		this.query = queryText;
		if (query == null) {
			ChannelAdapter adapter = new ChannelAdapter(filterChannels(AppClass.dataStore.channels));
			adapter.setNotifyOnChange(false);
			this.listView.setAdapter(adapter);
			this.listView.setFastScrollEnabled(true);
			this.listView.setFastScrollAlwaysVisible(true);
		} else {
			this.listView.setFastScrollEnabled(false);
			this.listView.setFastScrollAlwaysVisible(false);
			ChannelAdapter adapter = new ChannelAdapter(filterChannels(AppClass.dataStore.channels));
			adapter.setNotifyOnChange(false);
			this.listView.setAdapter(adapter);
		}
	}

	/**
	 * Keeps channels whose searchName contains the lowercased query as a substring. As a side
	 * effect the query field is stored lowercased.
	 */
	private ArrayList<Channel> filterChannels(ArrayList<Channel> l) {
		filtered.clear();
		if (hasQuery()) {
			query = query.toLowerCase();
			for (int i = 0; i < l.size(); i++) {
				Channel e = l.get(i);
				if (e.searchName.contains(query))
					filtered.add(e);
			}
		} else {
			filtered.addAll(l);
		}
		return filtered;
	}

	/**
	 * Rebuilding the adapter redraws every row's background once the selection is cleared.
	 */
	public void onClickDeselectAll(View view) {
		this.selected.clear();
		this.applyFilter(this.query);
	}

	public void onClickSelectAll(View view) {
	}

	public void onClickBack(View view) {
		this.handleBack();
	}

	public void onClickMenu(View view) {
		this.onClickBack(view);
	}

	/**
	 * Shows the search field, hides the tapped icon, marks the menu icon with the "BACK" tag,
	 * hides the title and opens the keyboard.
	 */
	public void onClickSearchIco(View view) {
		View searchView = this.findViewById(R.id.top_search);
		searchView.setVisibility(View.VISIBLE);
		view.setVisibility(View.INVISIBLE);
		showKeyboard(this.searchField);
		ImageView backIcon = (ImageView) findViewById(R.id.menuicon);
		backIcon.setImageResource(R.drawable.back);
		backIcon.setTag("BACK");
		findViewById(R.id.menutitle).setVisibility(View.INVISIBLE);
		AppClass.trackResourceSafe(R.string.ga_channel_search);
	}

	/**
	 * Sections are the distinct first characters of searchName, sorted and then uppercased for
	 * display. sectionLetters keeps their original case for matching rows.
	 */
	class ChannelAdapter extends ArrayAdapter<Channel> implements SectionIndexer {
		private ArrayList<Channel> channels;
		private Object[] sections;
		private ArrayList<String> sectionLetters = new ArrayList<String>();
		
		public ChannelAdapter(ArrayList<Channel> channelList) {
			super(ActivityChannelSelect.this, R.layout.row_channel_simple, channelList);
			channels = channelList;
			for (Channel e : channelList) {
				String letter = Character.toString(e.searchName.charAt(0));
				if (!sectionLetters.contains(letter))
					sectionLetters.add(letter);
			}
			Collections.sort(sectionLetters);
			sections = sectionLetters.toArray(new String[0]);
			for (int ii = 0; ii<sections.length; ii++)
				sections[ii] = sections[ii].toString().toUpperCase();
		}
		@Override
		public int getPositionForSection(int section) {
			// Out-of-range sections clamp to the last row or the first row.
			if (section>=sections.length)
				return channels.size()-1;
			else if (section<0)
				return 0;
			// Returns the first row whose name starts with that letter, or 0 if none does.
			char letter = sectionLetters.get(section).charAt(0);
			for (int i=0; i<channels.size(); i++) {
				char rowLetter = channels.get(i).searchName.charAt(0);
				if (rowLetter==letter)
					return i;
			}
			return 0;
		}
		@Override
		public int getSectionForPosition(int position) {
			char letter = channels.get(position).searchName.charAt(0);
			// Lookup uses the original letters in sectionLetters; -1 if the letter is missing.
			return sectionLetters.indexOf(Character.toString(letter));
		}
		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try {
				Channel channel = channels.get(position);
				ViewGroup container = null;
				if (convertView instanceof ViewGroup)
					container = (ViewGroup) convertView;
				if(container==null)
					container=(ViewGroup)getLayoutInflater().inflate(R.layout.row_channel_simple, parent,false);
				
				container.setTag(channel);
				// The background reflects the current selection, so recycled rows never keep a
				// stale highlight.
				boolean isSelected = selected.contains(channel);
				if (isSelected)
					container.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white_selected));
				else
					container.setBackgroundResource(MainActivity.themedResource(R.drawable.touchable_white));
				
				TextView title = (TextView) container.findViewById(R.id.title);
				title.setText(channel.name);
				ImageView logo = (ImageView) container.findViewById(R.id.logo);
				// Uses the cached logo when available. Otherwise it shows a placeholder and
				// requests the logo through loadImageDefault.
				Bitmap bmp = AppClass.instance.getChannelLogo(channel.remoteId);
				if (bmp!=null) logo.setImageBitmap(bmp);
				else {
					logo.setImageResource(MainActivity.themedResource(R.drawable.image_bg_0));
					AppClass.instance.loadImageDefault(logo,AppClass.dataStore.getChannel(channel.remoteId).logo, 5);
				}
				
				return container;
			} catch (Throwable e) {
			}
			// Any rendering error yields a blank View instead of crashing the list.
			return new View(getSelf());
		}

	}
}
