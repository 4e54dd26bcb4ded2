package pl.belnozo.mobience.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.MobienceSDKSystem;
import pl.belnozo.mobience.sdk.listeners.CrashlyticsListener;
import pl.belnozo.mobience.sdk.shared.MobienceShared;

/**
 * Error reporting, and what the SDK's server knows of this user: partner id, referrer, AID and
 * whether the user has been created.
 */
public final class ErrorLogger {

    private static final String LOG_TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    /**
     * Logs the error and hands it to the host's crash reporter when one is set.
     */
    public static void logException(String tag, String msg, Throwable t) {
        // Always written to logcat, unlike Logger, which writes only while logging is enabled.
        Log.e(tag, msg, t);
        CrashlyticsListener listener = MobienceSDKSystem.getCrashlyticsListener();
        if (listener != null) {
            // The listener is looked up again on every call and runs on the caller's thread.
            listener.logException(t);
        }
    }

    public static void logWarning(String tag, String msg, Exception e) {
        // Reaches logcat only while logging is enabled, and never reaches the crash reporter.
        Logger.warnException(tag, msg, e);
    }

    public static void logResponse(String title, String response) {
        Logger.debug(LOG_TAG, title + ": " + response);
    }

    public static void setPartnerId(int partnerId) {
        AppContext.getAppSafePreferences().putInt("partner_id", partnerId);
    }

    static int getPartnerId() {
        // 0 until setPartnerId has stored a value.
        return AppContext.getAppSafePreferences().getInt("partner_id", 0);
    }

    /**
     * Asks the server for this device's AID on a background thread; the callback gets null when
     * the request fails.
     */
    public static void requestAid(final FinishCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String aid = null;
                try {
                    // A blank answer is treated like a failed request, so the callback gets null
                    // for both.
                    aid = ConnectionHelper.get("aid?uuid=" + URLEncoder.encode(MobienceShared.getRandomUUID(), "UTF-8")).trim();
                    if (aid.length() == 0) {
                        aid = null;
                    }
                } catch (IOException e) {
                    Logger.warnException(LOG_TAG, "AID request failed", e);
                }
                // Called exactly once, on the background thread rather than the main thread.
                callback.onFinish(aid);
            }
        }, "MobienceAid").start();
    }

    /**
     * Fills the node that creates this user on the server.
     */
    public static void putUserData(JSONObject node) {
        try {
            node.put("uuid", MobienceShared.getRandomUUID());
            node.put("sharedUuid", MobienceShared.getUUID());
            node.put("package", AppContext.getAppContext().getPackageName());
            // A missing referrer is sent as ""; a missing adId is put as null, which makes
            // JSONObject.put drop the key.
            node.put("referrer", AppContext.getAppSafePreferences().getString("referrer", ""));
            node.put("partnerId", getPartnerId());
            node.put("adId", AppContext.getAppSafePreferences().getString("advertisingID", null));
            SdkUtils.putDeviceInfo(node);
        } catch (JSONException e) {
            // After a failure the node may be only partly filled.
            logException(LOG_TAG, "EX putUserData", e);
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The network must be connected, not merely connecting.
        return info != null && info.isConnected();
    }

    public static boolean isUserCreated() {
        return AppContext.getAppSafePreferences().getBoolean("user_created", false);
    }

    public static void markUserCreated() {
        AppContext.getAppSafePreferences().putBoolean("user_created", true);
    }

    public static void saveReferrer(String referrer) {
        AppContext.getAppSafePreferences().putString("referrer", referrer);
    }
}
