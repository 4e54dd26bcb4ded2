package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Emise;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ActivityEmissions: the airings of the page's day (argument "ed", days from today),
 * or with "ech" all of them under day headings, on the activity's chosen channel. A row opens the
 * airing; its alarm icon (onClickAlarmIco) carries the Emise.
 */
public class EmissionFragment extends Fragment {

	public ArrayList<Emise> items;

	private LinearLayout rows;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_emissions, container, false);
		// ActivityEmissions finds the page by the rows' tag and the fragment as their parent's tag.
		root.setTag(this);
		rows = (LinearLayout) root.findViewById(R.id.list);
		rows.setTag("tlm:fragment" + getArguments().getInt("ed"));
		reload(true);
		return root;
	}

	/**
	 * Builds the rows again from items; channelFilterChanged is true when the channel filter
	 * changed, false when only the reminders did. Both rebuild the page.
	 */
	public void reload(boolean channelFilterChanged) {
		// Until onCreateView has run there are no rows to fill; onCreateView calls reload itself
		// once they exist.
		if (rows == null)
			return;
		rows.removeAllViews();
		final ActivityEmissions act = (ActivityEmissions) getActivity();
		final boolean combined = getArguments().getBoolean("ech");
		final Database.DateRange day = new Database.DateRange(getArguments().getInt("ed"), 1, 0);
		// Before the activity has the reminder ids, no row shows a reminder as set.
		final List<String> alarmIds = act.alarmIds != null ? act.alarmIds : new ArrayList<String>();
		final ArrayList<Emise> shown = new ArrayList<>();
		if (items != null) {
			for (Emise e : items) {
				// A channel id of 0 means no channel is chosen, so every channel passes.
				if (act.selectedChannelId != 0 && e.channelId != act.selectedChannelId)
					continue;
				// A day page keeps airings starting in [start, end) of its day; the combined page
				// keeps all.
				if (!combined && (e.startTime < day.getStart() || e.startTime >= day.getEnd()))
					continue;
				shown.add(e);
			}
		}
		final LayoutInflater inflater = act.getLayoutInflater();
		String lastDay = null;
		for (final Emise e : shown) {
			final String dayText = AppClass.instance.getDayNameForTime(e.startTime) + ", " + e.getStartDateText();
			// A heading goes in wherever the day text differs from the row before, so an unsorted
			// list repeats headings.
			if (combined && !dayText.equals(lastDay)) {
				TextView header = (TextView) inflater.inflate(R.layout.row_emission_day, rows, false);
				header.setText(dayText);
				rows.addView(header);
			}
			lastDay = dayText;
			View row = DayFragment.bindRow(e, true, alarmIds, null, rows);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(act, ActivityBroadcastPage.class);
					intent.putExtra("ed", e);
					// The opened page gets the filtered list, so it pages through the same
					// airings.
					intent.putParcelableArrayListExtra("arr", shown);
					act.startActivity(intent);
				}
			});
			rows.addView(row);
		}
		// The empty message reuses the day heading's layout.
		if (shown.isEmpty()) {
			TextView empty = (TextView) inflater.inflate(R.layout.row_emission_day, rows, false);
			empty.setText(R.string.emissions_empty);
			rows.addView(empty);
		}
	}
}
