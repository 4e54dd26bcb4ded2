package cz.galrirex.telemagazyn;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a popup menu: an icon and a title, ticked when the item is checked.
 */
public class MenuPopup extends BaseAdapter {

	/**
	 * iconRes 0 gives a row without an icon, since resource id 0 sets no drawable.
	 */
	public static class MenuItem {
		public String title;
		public boolean checked;
		public int iconRes;

		public MenuItem(String title, boolean checked) {
			this.title = title;
			this.checked = checked;
		}
	}

	private final Context context;
	private final List<MenuItem> items;

	public MenuPopup(Context context, List<MenuItem> items) {
		this.context = context;
		this.items = items;
	}

	/** Plain rows with these titles. */
	public MenuPopup(Context context, String... titles) {
		this.context = context;
		this.items = new ArrayList<>();
		for (String title : titles)
			items.add(new MenuItem(title, false));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This adapter has one view type, so a recycled view is always a CheckedTextView built
		// below.
		CheckedTextView row = (CheckedTextView) convertView;
		if (row == null) {
			row = new CheckedTextView(context);
			// 12 dp in pixels, e.g. 24 px at density 2.0. Set only on creation because recycled
			// rows keep it.
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			row.setCompoundDrawablePadding(pad);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// Text, icon and tick are set on every call, because a recycled row still shows its
		// previous item.
		MenuItem item = items.get(position);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
		// A check mark of 0 removes the box, so unchecked rows show none at all.
		row.setCheckMarkDrawable(item.checked ? android.R.drawable.checkbox_on_background : 0);
		row.setChecked(item.checked);
		return row;
	}
}
