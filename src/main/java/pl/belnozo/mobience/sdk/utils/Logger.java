package pl.belnozo.mobience.sdk.utils;

import android.util.Log;

import pl.belnozo.mobience.sdk.MobienceSDKSystem;

/**
 * The SDK's log, written to logcat while logging is enabled.
 */
public final class Logger {

    private static final String TAG = "MobienceSDK";

    private Logger() {
    }

    /**
     * Each method checks the switch itself, so nothing at any level is written while logging is
     * disabled.
     */
    public static void debug(String tag, String msg) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            // String.valueOf turns a null message into "null", so Log never receives null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        // The one-argument forms log under the shared tag.
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warning(String msg) {
        warning(TAG, msg);
    }

    public static void warning(String tag, String msg) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void warnException(String tag, String msg, Throwable t) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            Log.w(tag, String.valueOf(msg), t);
        }
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg, Throwable t) {
        if (MobienceSDKSystem.isLoggingEnabled()) {
            Log.e(TAG, String.valueOf(msg), t);
        }
    }
}
