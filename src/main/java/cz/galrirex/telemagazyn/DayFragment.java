package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Genre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One day of ActivityWeekList: the channel's programmes of day "ed" (days from today), read from
 * the store and downloaded when the store does not cover the day. Rows follow the activity's genre
 * filter and reminder set.
 */
public class DayFragment extends Fragment {

	static final int TASK_DAY = 6;

	private final Channel channel;
	private int day;
	private ListView list;
	private ArrayAdapter<Emise> adapter;
	/** The day's programmes, and those the genre filter lets through. */
	private List<Emise> emises;
	private final ArrayList<Emise> shown = new ArrayList<>();
	/** The filter (getSelectedGenreCodes) the rows were made with. */
	private String filterCodes;

	public DayFragment(Channel channel) {
		this.channel = channel;
	}

	private ActivityWeekList week() {
		return (ActivityWeekList) getActivity();
	}

	/**
	 * The page's root carries the fragment and its list the tag "tlm:fragment" + day, which is how
	 * the activity finds the page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		day = getArguments().getInt("ed");
		View root = inflater.inflate(R.layout.fragment_programmes, container, false);
		root.setTag(this);
		list = (ListView) root.findViewById(R.id.list);
		list.setTag("tlm:fragment" + day);
		list.setEmptyView(root.findViewById(R.id.empty));
		adapter = new ArrayAdapter<Emise>(getActivity(), 0, shown) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				return bindRow(getItem(position), false, week().alarmEmiseIds, row, parent);
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ActivityBroadcastPage.class);
				intent.putExtra("ed", shown.get(position));
				intent.putParcelableArrayListExtra("arr", new ArrayList<>(shown));
				startActivity(intent);
			}
		});
		load();
		return root;
	}

	/**
	 * Reads the day from the store off the UI thread; a day the store does not cover is downloaded
	 * for the channel. When the download fails, what is stored is shown.
	 */
	private void load() {
		final Database.DateRange range = new Database.DateRange(day, 1, 0);
		AppClass.runBackgroundTask(getActivity(), TASK_DAY, new LoadCallback() {
			final List<Channel> channels = Collections.singletonList(channel);

			@Override
			public void load() throws Exception {
				// Read first, so the coverage check judges what the store already holds before
				// anything is downloaded.
				AppClass.dataStore.getProgrammes(range, channels, null);
				if (!channel.hasGoodCoverage(range))
					AppClass.dataStore.downloadProgrammes(range, String.valueOf(channel.remoteId), null, channels);
			}

			@Override
			public void onLoaded() {
				// A missing list becomes empty, so refreshList does not return early and the empty
				// view shows.
				emises = channel.emises != null ? channel.emises : new ArrayList<Emise>();
				refreshList(true);
				list.setSelection(indexAt(week().timeNav));
			}

			@Override
			public void onError(Throwable error) {
				// A failed read or download still shows whatever the channel holds.
				onLoaded();
			}
		});
	}

	/** The row airing at the time of day of timeNav on this page's day (else the first after it). */
	private int indexAt(MainActivity.TimeNavInfo timeNav) {
		// The time of day of timeNav moved onto this page's day. With timeNav on day 1 and this
		// page on day 3, 2 × 86400000 = 172800000 ms are added.
		long at = timeNav.timeMillis() + (day - timeNav.dayIndex) * 86400000L;
		for (int i = 0; i < shown.size(); i++)
			if (shown.get(i).endTime > at)
				return i;
		// Falls back to the top when every programme has ended by then, and when there are no
		// rows.
		return 0;
	}

	/**
	 * With filterChanged the rows are chosen again by the activity's genre filter; otherwise only
	 * redrawn (reminder icons).
	 */
	public void refreshList(boolean filterChanged) {
		// Nothing to do before the view exists or the first load has ended.
		if (emises == null || adapter == null)
			return;
		if (filterChanged) {
			ActivityWeekList act = week();
			filterCodes = act.getSelectedGenreCodes();
			shown.clear();
			for (Emise e : emises)
				if (!act.hasGenreFilter() || matches(e, act.selectedGenres))
					shown.add(e);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A programme row (TableRow carrying the Emise, also as its tag for onClickAlarmIco): start
	 * time, title, (withChannel: the channel,) genre and episode, and the reminder icon, on when
	 * alarmIds holds the emission.
	 */
	static View bindRow(Emise e, boolean withChannel, List<String> alarmIds, View row, ViewGroup parent) {
		// Only a recycled TableRow is reused; anything else is inflated fresh.
		TableRow tr = row instanceof TableRow ? (TableRow) row
				: (TableRow) LayoutInflater.from(parent.getContext()).inflate(R.layout.programme_row, parent, false);
		tr.program = e;
		tr.setTag(e);
		((TextView) tr.findViewById(R.id.row_time)).setText(e.getStartTimeText());
		((TextView) tr.findViewById(R.id.row_title)).setText(e.getBroadcastName());
		StringBuilder info = new StringBuilder();
		Channel channel = withChannel ? AppClass.dataStore.getChannel(e.channelId) : null;
		for (String s : new String[] { channel != null ? channel.name : null,
				e.broadcast != null && e.broadcast.genre != null ? AppClass.dataStore.getGenreName(e.broadcast.genre) : null,
				e.getEpisodeLabel() })
			if (s != null)
				info.append(info.length() > 0 ? ", " : "").append(s);
		((TextView) tr.findViewById(R.id.row_info)).setText(info);
		((ImageView) tr.findViewById(R.id.row_alarm)).setImageResource(alarmIds != null && alarmIds.contains(e.emissionId)
				? R.drawable.alarm_on : R.drawable.alarm_off);
		return tr;
	}

	static boolean matches(Emise e, List<Genre> genres) {
		// A programme without a broadcast never passes a genre filter.
		if (e.broadcast == null)
			return false;
		for (Genre g : genres)
			if (g.genreId.equals(e.broadcast.genre))
				return true;
		return false;
	}

	/** The filter changes only the current page, so a page shown again catches up with it. */
	public void onPageShown() {
		// A null filterCodes means the rows were never made, so there is nothing to catch up with.
		// onLoaded does the filtering when the load ends.
		refreshList(filterCodes != null && !filterCodes.equals(week().getSelectedGenreCodes()));
	}
}
