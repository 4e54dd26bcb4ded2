// Stand-in for android.support.v4.view.PagerAdapter: the page source of a ViewPager.
package android.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    private final DataSetObservable observers = new DataSetObservable();

    public abstract int getCount();

    /** Creates the page for a position inside the container; returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether a child view of the pager is the page of that object. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Called after a batch of instantiateItem / destroyItem calls; changes may be held until here. */
    public void finishUpdate(ViewGroup container) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Takes back page state saved with the pager's own state. This ViewPager keeps no saved
     * state, so nothing calls it here; subclasses may override it.
     */
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /** Tells the pager that getCount() may have changed. */
    public void notifyDataSetChanged() {
        observers.notifyChanged();
    }

    void registerObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    void unregisterObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
