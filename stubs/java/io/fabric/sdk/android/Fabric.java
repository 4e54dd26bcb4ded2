// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Starts once per process with the kits it is given; later calls are ignored.
 */
public final class Fabric {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void with(Context context, Kit... kits) {
        if (initialized)
            return;
        initialized = true;
        for (Kit kit : kits)
            Log.i("Fabric", "started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
    }
}
