/*
 * Lets the user pick which genres the widget shows, then saves the choice and asks for a widget
 * refresh. onCreate builds the list with an extra first row for all genres, fills it from the
 * shared data store and ticks rows from the stored selection. The row listener keeps that first
 * row in step with the others. The button turns the ticks into a comma-separated id string under
 * the widgetg preference, broadcasts WIDGET_REFRESH_DATA and closes.
 */
package cz.galrirex.telemagazyn;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class WidgetDialogActivity extends BaseActivity implements View.OnClickListener {

	ListView listView;
	private AppSettings settings;
	/**
	 * Index 0 holds the synthetic all-genres row from onCreate until the button removes it.
	 */
	private List<Genre> genres;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {

			StringBuffer buff = new StringBuffer();
			try {
				// The all row is taken out so the loop sees only real genres; when it is ticked
				// nothing is appended and the saved value is the empty string.
				final Genre all = genres.remove(0);
				if (!all.selected) {
					for (Genre t : genres) {
						if (t.selected) {
							// Ids are joined with a trailing comma: ticked genres 3 and 7 save
							// "3,7,".
							buff.append(t.genreId);
							buff.append(',');
						}
					}
				}
				// Nothing ticked at all: the all row goes back to index 0 so list positions still
				// match the adapter, and the screen stays open.
				if (buff.length() == 0 && !all.selected) {
					genres.add(0, all);
					showToastResource(R.string.selectSome);
					return;
				}
				MainActivity.getPrefs(this).edit().putString("widgetg", buff.toString())
						.apply();
				final Intent i = new Intent(
						"WIDGET_REFRESH_DATA");
				// Sent as a one-shot broadcast with request code 500; any failure here is
				// swallowed and the screen still closes.
				PendingIntent
						.getBroadcast(this, 500, i,
								PendingIntent.FLAG_ONE_SHOT).send();
			} catch (Exception e) {
			}
			finish();
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null means saved state is never restored; the list is rebuilt from the data store and
		// settings on every create.
		super.onCreate(null);
		setContentView(R.layout.tab_widgetconf);
		onReturnedFromLaunch();
		findViewById(R.id.button).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.content_list_view);

		try {
			if (AppClass.appState != null) {
				settings = AppClass.appState;
			} else {
				settings = new AppSettings(true, this);
			}
			if (AppClass.instance.initDatabase()) {
				AppClass.dataStore.region = settings.regionId;
				AppClass.dataStore.reload();
				AppClass.dataStore.setRegion(AppClass.dataStore.region);
			}
			genres = new ArrayList<Genre>();
			// Starts ticked, so with no stored selection every row ends up ticked.
			final Genre all = new Genre(null);
			all.genreName = getString(R.string.all_aud);
			all.genreId = "";
			all.selected = true;
			genres.add(all);
			AppClass.dataStore.loadGenres(null);
			genres.addAll(AppClass.dataStore.getGenres());
			prepareScreen();
			// A stored id that matches a genre ticks it and unticks the all row; if none matches,
			// the loop below ticks every row.
			for (String s : settings.getSelectedIds(this)) {
				for (Genre t : genres) {
					if (t.genreId.equals(s)) {
						t.selected = true;
						all.selected = false;
					}
				}
			}
			if (all.selected) {
				for (Genre t : genres) {
					t.selected = true;
				}
			}

			final ListAdapters.GenreAdapter adapter = new ListAdapters.GenreAdapter(genres, this,
					AppClass.dataStore, getLayoutInflater(), R.layout.popupf_row_stdbg);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try {
						final Genre allRow = genres.get(0);
						// Tapping the all row flips it and copies its new state to every genre.
						if (position == 0) {
							final boolean allFlag = !allRow.selected;
							for(Genre t : genres) {
								t.selected = allFlag;
							}
							adapter.notifyDataSetChanged();
							return;
						}
						// adapter.allSelected() is compared before and after the toggle, so the
						// all row changes and the list is redrawn only when that result flips;
						// otherwise only the tapped row's checkbox image is swapped.
						final boolean allSelected = adapter.allSelected();
						final Genre g = genres.get(position);
						g.selected = !g.selected;
						if (g.selected) {
							((ImageView) view.findViewById(R.id.checkbox))
									.setImageResource(R.drawable.apptheme_btn_check_on_holo_light);
							if (!allSelected && adapter.allSelected()) {
								allRow.selected = true;
								adapter.notifyDataSetChanged();
							}
						} else {
							((ImageView) view.findViewById(R.id.checkbox))
									.setImageResource(R.drawable.apptheme_btn_check_off_holo_light);
							if (allSelected && !adapter.allSelected()) {
								allRow.selected = false;
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
					}
				}
			});

		} catch (Throwable t) {
		}
	}

	/**
	 * The picker opens as a dialog over the home screen: as wide as the screen, as tall as its
	 * list.
	 */
	private void prepareScreen() {
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	void onReturnedFromLaunch() {
		// reset the launchedExternally flag and send a partial pageview
		launchedExternally = false;
		try {
			final AudienceEvent event = new AudienceEvent(this);
			event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
			event.addExtraParameter("Screen", "Widget Settings");
			event.sendEvent();
		} catch (Exception e) {
		}
	}

}
