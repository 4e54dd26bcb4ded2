// Stand-in for android.support.multidex.MultiDex: the runtime of API 21+ loads every dex file itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /** Nothing to install: ART already put all of the app's dex files on the class path. */
    public static void install(Context context) {
    }
}
