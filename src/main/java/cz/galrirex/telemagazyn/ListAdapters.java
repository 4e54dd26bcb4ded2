package cz.galrirex.telemagazyn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Genre;

import java.util.List;

/**
 * List adapters shared by several screens.
 */
public class ListAdapters {

	/**
	 * Genre rows with a tick (label, colostrip, checkbox in the row layout). Row 0 is the
	 * synthetic "all" entry.
	 */
	public static class GenreAdapter extends ArrayAdapter<Genre> {

		private final List<Genre> genres;
		private final Database db;
		private final LayoutInflater inflater;
		private final int layoutRes;

		/**
		 * The list is shared with ArrayAdapter, so a change made through either one is seen by the
		 * other.
		 */
		public GenreAdapter(List<Genre> genres, BaseActivity activity, Database db, LayoutInflater inflater, int layoutRes) {
			super(activity, layoutRes, genres);
			this.genres = genres;
			this.db = db;
			this.inflater = inflater;
			this.layoutRes = layoutRes;
		}

		/** Every real genre is ticked; the "all" row is not counted. */
		public boolean allSelected() {
			// Starts at 1 to skip "all"; with only the "all" row this is true.
			for (int i = 1; i < genres.size(); i++)
				if (!genres.get(i).selected)
					return false;
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old views, so label, colour and tick are all set again for
			// this genre.
			final View row = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);
			final Genre genre = genres.get(position);
			((TextView) row.findViewById(R.id.label)).setText(genre.genreName);
			row.findViewById(R.id.colostrip).setBackgroundColor(db.getGenreColor(genre));
			((ImageView) row.findViewById(R.id.checkbox)).setImageResource(genre.selected
					? R.drawable.apptheme_btn_check_on_holo_light : R.drawable.apptheme_btn_check_off_holo_light);
			return row;
		}
	}
}
