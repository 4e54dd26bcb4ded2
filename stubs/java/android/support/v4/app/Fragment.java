// Stand-in for android.support.v4.app.Fragment: the framework Fragment, run by the activity's FragmentManager.
package android.support.v4.app;

/**
 * Lifecycle, arguments, getActivity() and the saved state all come from android.app.Fragment;
 * the support FragmentManager hands these to the framework one.
 */
public class Fragment extends android.app.Fragment {
}
