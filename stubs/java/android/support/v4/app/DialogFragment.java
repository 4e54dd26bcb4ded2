// Stand-in for android.support.v4.app.DialogFragment: the framework DialogFragment, shown through a support FragmentManager.
package android.support.v4.app;

/** Dialog creation, dismiss() and getDialog() are the framework's. */
public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.fm, tag);
    }
}
