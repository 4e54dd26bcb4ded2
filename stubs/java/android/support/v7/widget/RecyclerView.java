// Stand-in for android.support.v7.widget.RecyclerView: a vertical list that binds holders only for the rows on screen and scrolls by drag.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Rows are stacked from the top; the first shown row and its top edge (zero or above the list's
 * top) are the scroll position. Holders of rows scrolled off are reused for rows of the same
 * type.
 */
public class RecyclerView extends ViewGroup {

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;
        boolean stale;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView owner;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Every row is bound again on the next layout. */
        public final void notifyDataSetChanged() {
            if (owner != null) owner.changed(0, Integer.MAX_VALUE);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (owner != null) owner.changed(positionStart, itemCount);
        }
    }

    private Adapter adapter;
    private LayoutManager layoutManager;
    private SparseArray<ViewHolder> shown = new SparseArray<>();
    /**
     * Unbounded here; the library's pool keeps five holders per view type by default.
     */
    private final ArrayList<ViewHolder> scrap = new ArrayList<>();
    private int first, firstTop;
    private final int touchSlop;
    private float downY, lastY;
    private boolean dragging;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Only vertical lists are laid out; without a layout manager nothing is shown. */
    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) adapter.owner = null;
        for (int i = 0; i < shown.size(); i++) recycle(shown.valueAt(i));
        shown.clear();
        scrap.clear();
        first = firstTop = 0;
        adapter = newAdapter;
        if (adapter != null) adapter.owner = this;
        requestLayout();
    }

    void changed(int start, int count) {
        for (int i = 0; i < shown.size(); i++) {
            int p = shown.keyAt(i);
            if (p >= start && p - start < count) shown.valueAt(i).stale = true;
        }
        requestLayout();
    }

    private void recycle(ViewHolder h) {
        removeViewInLayout(h.itemView);
        scrap.add(h);
    }

    @SuppressWarnings("unchecked")
    private int place(SparseArray<ViewHolder> old, int pos, int width) {
        int type = adapter.getItemViewType(pos);
        ViewHolder h = old.get(pos);
        if (h != null) {
            old.remove(pos);
            if (h.itemViewType != type) {
                recycle(h);
                h = null;
            }
        }
        boolean bind = h == null || h.stale;
        if (h == null) {
            for (int i = 0; i < scrap.size() && h == null; i++) {
                if (scrap.get(i).itemViewType == type) h = scrap.remove(i);
            }
            if (h == null) {
                h = adapter.onCreateViewHolder(this, type);
                h.itemViewType = type;
            }
            LayoutParams lp = h.itemView.getLayoutParams();
            addViewInLayout(h.itemView, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
        }
        if (bind) {
            h.stale = false;
            adapter.onBindViewHolder(h, pos);
        }
        LayoutParams lp = h.itemView.getLayoutParams();
        // A match_parent row is measured like wrap_content; the library's vertical list gives it
        // the list height.
        h.itemView.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width),
                lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        shown.put(pos, h);
        return h.itemView.getMeasuredHeight();
    }

    /** Binds the rows that reach into the list's height, keeping first/firstTop within the content. */
    private void fill() {
        SparseArray<ViewHolder> old = shown;
        shown = new SparseArray<>();
        int count = adapter == null || layoutManager == null ? 0 : adapter.getItemCount();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (first >= count) {
            first = Math.max(0, count - 1);
            firstTop = 0;
        }
        int y = firstTop, pos = first;
        while (pos < count && y < height) y += place(old, pos++, width);
        // Past the last row: pull the rows down so the list ends at the bottom edge.
        if (y < height) firstTop += height - y;
        while (firstTop > 0 && first > 0) firstTop -= place(old, --first, width);
        if (firstTop > 0) firstTop = 0;
        while (first < pos - 1 && firstTop + shown.get(first).itemView.getMeasuredHeight() <= 0) {
            firstTop += shown.get(first).itemView.getMeasuredHeight();
            recycle(shown.get(first));
            shown.remove(first++);
        }
        for (int i = 0; i < old.size(); i++) recycle(old.valueAt(i));
        y = getPaddingTop() + firstTop;
        for (int p = first; shown.get(p) != null; p++) {
            View v = shown.get(p).itemView;
            v.layout(getPaddingLeft(), y, getPaddingLeft() + v.getMeasuredWidth(), y + v.getMeasuredHeight());
            y += v.getMeasuredHeight();
        }
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Row margins are ignored, unlike the library's RecyclerView.LayoutParams.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content this takes all offered space; the library's LinearLayoutManager
        // measures to its rows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        fill();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = lastY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            dragging = true;
            lastY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                firstTop += (int) (ev.getY() - lastY);
                lastY = ev.getY();
                fill();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Scrolling stops with the finger; the library flings on with the release
                // velocity.
                dragging = false;
                return true;
        }
        return true;
    }
}
