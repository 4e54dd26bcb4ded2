package pl.belnozo.mobience.sdk.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * Loads the remote config from the SDK's server (GET config?package=...), stores it, and has
 * RemoteConfigParser hand its parts to the managers. A stored config is applied again when the
 * manager is made in a new process.
 */
public final class RemoteConfigManager {

    private static final String LOG_TAG = "RemoteConfigManager";
    private static final String STORED_CONFIG = "remote_config";

    private static RemoteConfigManager sInstance;

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getSingleton() {
        // The class lock means the stored config is applied at most once per instance, even when
        // several threads call at once.
        synchronized (RemoteConfigManager.class) {
            if (sInstance == null) {
                sInstance = new RemoteConfigManager();
                // The parser configures this instance too, so it runs once the instance is set
                String stored = AppContext.getAppSafePreferences().getString(STORED_CONFIG, null);
                if (!TextUtils.isEmpty(stored)) {
                    // Applied synchronously, before the first caller gets the instance.
                    new RemoteConfigParser().parse(stored);
                }
            }
            return sInstance;
        }
    }

    public static boolean isStoredConfig() {
        // True only for a non-empty stored config; an empty string counts as none.
        return !TextUtils.isEmpty(AppContext.getAppSafePreferences().getString(STORED_CONFIG, null));
    }

    public static void dispose() {
        synchronized (RemoteConfigManager.class) {
            // The stored config stays, so the next getSingleton applies it again.
            sInstance = null;
        }
    }

    /**
     * Loads the config on a background thread; a config that parses is stored. Then, loaded or
     * not, whenDone (if given) runs on the main thread.
     */
    public void forceLoadRemoteConfig(final Runnable whenDone) {
        // Each call starts a new thread; two calls at the same time both load, and the one that
        // stores last wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any non-2xx answer throws IOException, which is only logged here.
                    String config = ConnectionHelper.get("config?package=" + AppContext.getAppContext().getPackageName());
                    // Only a config that the parser accepts is stored; a rejected one leaves the
                    // earlier stored config in place.
                    if (new RemoteConfigParser().parse(config)) {
                        // The server's clock is kept apart (ConnectionHelper); a stored "ts" would
                        // be stale when the config is applied again
                        JSONObject stored = new JSONObject(config);
                        stored.remove("ts");
                        AppContext.getAppSafePreferences().putString(STORED_CONFIG, stored.toString());
                    }
                } catch (IOException e) {
                    Logger.warnException(LOG_TAG, "Remote config not loaded", e);
                } catch (JSONException e) {
                    Logger.warnException(LOG_TAG, "Remote config not loaded", e);
                }
                // Runs after both success and failure, so the callback alone cannot tell whether
                // anything was loaded.
                if (whenDone != null) {
                    new Handler(Looper.getMainLooper()).post(whenDone);
                }
            }
        }, "MobienceRemoteConfig").start();
    }

    /**
     * The "config" part: switches for the SDK as a whole ("sdkDisabled", "restartDisabled").
     */
    public void configure(Map<String, Object> config) {
        // A missing part, a missing key or a non-Boolean value counts as false, so a config that
        // leaves them out turns both switches back off.
        AppContext.getAppSafePreferences().putBoolean("sdk_disabled", config != null && Boolean.TRUE.equals(config.get("sdkDisabled")));
        AppContext.getAppSafePreferences().putBoolean("restart_disabled", config != null && Boolean.TRUE.equals(config.get("restartDisabled")));
    }
}
