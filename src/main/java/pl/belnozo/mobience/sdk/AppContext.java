package pl.belnozo.mobience.sdk;

import android.content.Context;

import pl.belnozo.mobience.sdk.shared.MultiProcessSharedPreferences;

/**
 * The process-wide context that {@link MobienceSDK#setAppContext} sets, and the SDK's preferences,
 * which every process of the app shares.
 */
public final class AppContext {

    private AppContext() {
    }

    public static Context getAppContext() {
        return MobienceSDKSystem.getAppContext();
    }

    /** The SDK's settings and identifiers. */
    public static MultiProcessSharedPreferences getAppSafePreferences() {
        // Each call makes a new wrapper over the store "mobience_sdk"; renaming it loses the saved
        // values.
        return new MultiProcessSharedPreferences(getAppContext(), "mobience_sdk");
    }

    /** The SDK's retry state. */
    public static MultiProcessSharedPreferences getAppSafePreferences2() {
        // The store "mobience_sdk_2" is separate from the settings.
        return new MultiProcessSharedPreferences(getAppContext(), "mobience_sdk_2");
    }
}
