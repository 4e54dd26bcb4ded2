/*
 * LinearLayout row that carries an arbitrary data object, an Emise and a selection flag alongside
 * its child views.
 */
package cz.galrirex.telemagazyn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cz.galrirex.telemagazyn.model.Emise;

public class TableRow extends LinearLayout {

	Object data;
	public Emise program;
	public boolean selected;

	public TableRow(Context context) {
		super(context);
	}

	public Object getData() {

		return data;
	}

	public void setData(Object data) {

		this.data = data;
	}

	/**
	 * Sets a child's visibility by id; an id not found in this row throws NullPointerException.
	 */
	public void setVisibility(int childId, int visibility) {

		findViewById(childId).setVisibility(visibility);
	}

	public TableRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
