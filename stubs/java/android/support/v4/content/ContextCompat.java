// Stand-in for android.support.v4.content.ContextCompat: context helpers on the framework API.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /** The color of a resource, resolved against the context's theme. */
    public static int getColor(Context context, int id) {
        // Needs API 23 here; the library also works below it.
        return context.getColor(id);
    }
}
