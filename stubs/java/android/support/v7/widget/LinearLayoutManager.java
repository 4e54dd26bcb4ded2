// Stand-in for android.support.v7.widget.LinearLayoutManager: asks the RecyclerView for a plain list of rows.
package android.support.v7.widget;

import android.content.Context;

/** The RecyclerView stand-in stacks rows vertically; the orientation is only kept. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
