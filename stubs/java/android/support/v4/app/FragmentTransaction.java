// Stand-in for android.support.v4.app.FragmentTransaction: wraps a framework FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction t;

    FragmentTransaction(android.app.FragmentTransaction t) {
        this.t = t;
    }

    /** Adds the fragment, its view going into the container view with that id. */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        t.add(containerViewId, fragment);
        return this;
    }

    /** Runs on the main thread's next turn, like the framework commit; returns the back stack id (-1). */
    public int commit() {
        return t.commit();
    }
}
