// Stand-in for the Gemius SDK's global settings (com.gemius.sdk.Config).
package com.gemius.sdk;

/**
 * The app name and version that audience events are sent with, and the SDK's debug-log switch.
 */
public final class Config {
    private static String appName;
    private static String appVersion;
    private static boolean loggingEnabled;

    public static synchronized void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized String getAppInfo() {
        return appName + " " + appVersion;
    }

    public static synchronized boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
