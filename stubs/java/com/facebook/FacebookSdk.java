// Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk).
package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Initialising only records that it happened and reports back at once.
 */
public final class FacebookSdk {
    private static boolean initialized;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        if (!initialized) {
            initialized = true;
            Log.i("FacebookSdk", "initialized for " + context.getPackageName());
        }
        if (callback != null)
            callback.onInitialized();
    }
}
