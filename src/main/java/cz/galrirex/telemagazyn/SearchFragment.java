package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Emise;

import java.util.ArrayList;
import java.util.Date;

/**
 * One page of ActivitySearch's results: all days grouped under day headings ("ech" true), or the
 * results of day "ed" only. Rows follow the activity's genre filter and reminder set.
 */
public class SearchFragment extends Fragment {

	public ActivitySearch activity;
	public ArrayList<Emise> results;

	private ListView list;
	private ArrayAdapter<Object> adapter;
	/** Day headings (String) and the results under them (Emise). */
	private final ArrayList<Object> rows = new ArrayList<>();
	/**
	 * The programme rows without headings, in the same order; the page activity gets them as
	 * "arr".
	 */
	private final ArrayList<Emise> shown = new ArrayList<>();

	/** The page's root carries the fragment and its list the tag "tlm:fragment" + "ed". */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_programmes, container, false);
		root.setTag(this);
		list = (ListView) root.findViewById(R.id.list);
		list.setTag("tlm:fragment" + getArguments().getInt("ed"));
		TextView empty = (TextView) root.findViewById(R.id.empty);
		empty.setText(R.string.search_empty);
		list.setEmptyView(empty);
		adapter = new ArrayAdapter<Object>(getActivity(), 0, rows) {
			@Override
			public int getViewTypeCount() {
				// Programmes are type 0 and headings type 1, so recycled views never cross between
				// the two kinds.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				return getItem(position) instanceof Emise ? 0 : 1;
			}

			@Override
			public boolean isEnabled(int position) {
				// Headings are disabled, so clicks reach only programme rows and the cast in the
				// click listener holds.
				return getItem(position) instanceof Emise;
			}

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				Object item = getItem(position);
				if (item instanceof Emise)
					return DayFragment.bindRow((Emise) item, true, activity != null ? activity.idsAlarms : null, row, parent);
				// A recycled view here is always of type 1, a heading.
				TextView header = row != null ? (TextView) row
						: (TextView) getActivity().getLayoutInflater().inflate(R.layout.row_emission_day, parent, false);
				header.setText((String) item);
				return header;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ActivityBroadcastPage.class);
				intent.putExtra("ed", (Emise) rows.get(position));
				intent.putParcelableArrayListExtra("arr", new ArrayList<>(shown));
				startActivity(intent);
			}
		});
		// Fills the rows at once; earlier refresh calls returned because there was no adapter yet.
		refresh(true);
		return root;
	}

	/**
	 * With filterChanged the rows are chosen again from the results by day and the activity's
	 * genre filter; otherwise only redrawn (reminder icons).
	 */
	public void refresh(boolean filterChanged) {
		// Before the view exists there is nothing to redraw, and onCreateView fills the rows
		// itself.
		if (adapter == null)
			return;
		// Without the activity or results the previous rows stay as they were.
		if (filterChanged && activity != null && results != null) {
			boolean combined = getArguments().getBoolean("ech");
			int page = getArguments().getInt("ed");
			// -1 matches no day, so the first programme kept always gets a heading.
			int lastDay = -1;
			rows.clear();
			shown.clear();
			for (Emise e : results) {
				// a programme running at midnight counts to today
				int day = Math.max(0, MainActivity.dayOffset(e.startTime));
				if (!combined && day != page)
					continue;
				// An empty genre set means no filter.
				if (!activity.selectedGenres.isEmpty() && !DayFragment.matches(e, activity.selectedGenres))
					continue;
				// The results must come sorted by start; otherwise a day gets another heading each
				// time it returns.
				if (day != lastDay) {
					// Heading such as "<day name>, 12.12.".
					rows.add(AppClass.instance.getRelativeDayName(day) + ", " + Emise.formatShortDate(new Date(e.startTime)));
					lastDay = day;
				}
				rows.add(e);
				shown.add(e);
			}
		}
		// Runs even without a filter change, so reminder icons are redrawn.
		adapter.notifyDataSetChanged();
	}
}
