package pl.belnozo.mobience.sdk;

import android.content.Context;

import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * What the host app calls: setAppContext() from its Application, then setApiKey() and
 * startService() from its activity.
 */
public class MobienceSDK extends MobienceSDKSystem {

    public static void setAppContext(Context context) {
        // Keeps the application context so that a passed activity is not held alive. Falls back to
        // the given context when it has none.
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    public static void setApiKey(String apiKey) {
        AppContext.getAppSafePreferences().putString("api_key", apiKey);
    }

    /**
     * Starts the SDK's service; it runs (and restarts after boot) until {@link #stopService()}.
     */
    public static void startService() {
        // The stopped flag is cleared before connecting, so the service is not kept stopped for
        // good.
        SdkSettings.setServiceStopped(false);
        connectService();
    }

    /**
     * Stops the SDK's service for good: it is not restarted until {@link #startService()}.
     */
    public static void stopService() {
        MobienceSDKReceiver.stopService();
    }

    public static class MobienceException extends RuntimeException {
        public MobienceException(String message) {
            super(message);
        }
    }
}
