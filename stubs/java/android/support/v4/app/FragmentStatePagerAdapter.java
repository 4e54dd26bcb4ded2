// Stand-in for android.support.v4.app.FragmentStatePagerAdapter: pages are fragments added to the pager; removed ones keep their saved state.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager manager;
    private final SparseArray<Fragment> live = new SparseArray<>();
    /**
     * In memory only; the library also saves these with the activity's state.
     */
    private final SparseArray<android.app.Fragment.SavedState> states = new SparseArray<>();
    private android.app.FragmentTransaction pending;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        manager = fm;
    }

    /** A new fragment for the page at this position. */
    public abstract Fragment getItem(int position);

    private android.app.FragmentTransaction transaction() {
        if (pending == null) pending = manager.fm.beginTransaction();
        return pending;
    }

    /**
     * A live page is returned as it is. A new one is added to the container in a transaction
     * that runs in finishUpdate, so callers may still set its arguments.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = live.get(position);
        if (f != null) return f;
        f = getItem(position);
        android.app.Fragment.SavedState state = states.get(position);
        if (state != null) f.setInitialSavedState(state);
        live.put(position, f);
        transaction().add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment f = (Fragment) object;
        if (f.isAdded()) states.put(position, manager.fm.saveFragmentInstanceState(f));
        else states.remove(position);
        live.remove(position);
        transaction().remove(f);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (pending != null) {
            pending.commitNowAllowingStateLoss();
            pending = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
