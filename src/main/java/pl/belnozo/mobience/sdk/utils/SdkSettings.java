package pl.belnozo.mobience.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.ClientObject;
import pl.belnozo.mobience.sdk.MobienceSDKSystem;
import pl.belnozo.mobience.sdk.email.EmailManagement;
import pl.belnozo.mobience.sdk.shared.MultiProcessSharedPreferences;

/**
 * The SDK's settings, kept in its cross-process preferences so that the app's process and the
 * SDK's process see the same values.
 */
public final class SdkSettings {

    private static final String LOG_TAG = "SdkSettings";

    /** The SDK server's address; runs and tests put a loopback address into "sdk_server_url". */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/sdk/";

    private SdkSettings() {
    }

    private static MultiProcessSharedPreferences prefs() {
        // Every setting goes through the cross-process store, so the other process sees each
        // write.
        return AppContext.getAppSafePreferences();
    }

    public static String getServerUrl() {
        return prefs().getString("sdk_server_url", DEFAULT_SERVER_URL);
    }

    /**
     * The SDK clients on this device as the monitor last reported them.
     */
    public static ArrayList<ClientObject> getClients() {
        ArrayList<ClientObject> clients = new ArrayList<ClientObject>();
        String json = prefs().getString("clients", null);
        // With no stored clients the result is an empty list, never null.
        if (json == null || json.length() == 0) {
            return clients;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                clients.add(ClientObject.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Clients parsed before a bad entry are kept, and the rest are dropped.
            ErrorLogger.logException(LOG_TAG, "EX bad clients data", e);
        }
        return clients;
    }

    /**
     * @param json JSON array of clients, as the monitor sends it
     */
    public static void saveClientsData(String json) {
        // Stored as given, with no check that it parses.
        prefs().putString("clients", json);
    }

    public static void saveClientObjects(ArrayList<ClientObject> clients) {
        JSONArray array = new JSONArray();
        try {
            for (ClientObject client : clients) {
                array.put(client.toJson());
            }
        } catch (JSONException e) {
            ErrorLogger.logException(LOG_TAG, "EX saveClientObjects", e);
            // Nothing is saved when any client fails to serialise, so the stored list is never
            // partial.
            return;
        }
        saveClientsData(array.toString());
    }

    /** Packages of the SDK clients; the first one hosts the monitor. */
    public static ArrayList<String> getPackageList() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // A missing list reads as "[]" and gives an empty list.
            JSONArray array = new JSONArray(prefs().getString("package_list", "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            ErrorLogger.logException(LOG_TAG, "EX bad package list", e);
        }
        return list;
    }

    public static void savePackageList(ArrayList<String> packages) {
        prefs().putString("package_list", new JSONArray(packages).toString());
    }

    /** Ids of the data this app collects. */
    public static ArrayList<Integer> getDataCollectors() {
        // Empty when nothing is stored: "" splits into one blank part, which is skipped.
        return parseDataCollectors(prefs().getString("data_collectors", ""));
    }

    public static void saveDataCollectors(ArrayList<Integer> dataCollectors) {
        prefs().putString("data_collectors", dataCollectorsToString(dataCollectors));
    }

    /**
     * @param dataCollectors ids as {@link #dataCollectorsToString} writes them
     */
    public static void updateDataCollectors(String dataCollectors) {
        saveDataCollectors(parseDataCollectors(dataCollectors));
    }

    /** "1,5,22" */
    public static String dataCollectorsToString(ArrayList<Integer> dataCollectors) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : dataCollectors) {
            // An empty list gives "", which reads back as an empty list; a null id is written as
            // "null", which parsing skips.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }

    public static ArrayList<Integer> parseDataCollectors(String text) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Example: " 1, x,,7" gives [1, 7]; blank parts are skipped, and the bad "x" is only
        // logged.
        for (String part : text.split(",")) {
            try {
                if (part.trim().length() > 0) {
                    ids.add(Integer.valueOf(part.trim()));
                }
            } catch (NumberFormatException e) {
                Logger.warning(LOG_TAG, "Bad data collector id " + part);
            }
        }
        return ids;
    }

    /**
     * Makes an implicit service intent explicit, which binding needs from API 21. Returns null
     * unless exactly one service answers it.
     */
    public static Intent createExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // No match and several matches both give null.
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo info = services.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        // The copy keeps the action and extras; only the component is added.
        explicitIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicitIntent;
    }

    public static String getEmail() {
        return EmailManagement.getEmail();
    }

    public static String getApiKey() {
        return prefs().getString("api_key", null);
    }

    public static MobienceSDKSystem.MONITOR_STATE getMonitorState() {
        // A missing value reads as the DEFAULT state.
        return MobienceSDKSystem.MONITOR_STATE.fromString(prefs().getString("monitor_state", MobienceSDKSystem.MONITOR_STATE.DEFAULT.toString()));
    }

    public static String getNotificationText() {
        return prefs().getString("notification_text", null);
    }

    public static void setNotificationText(String text) {
        prefs().putString("notification_text", text);
    }

    public static String getUserAgent() {
        return "MobienceSDK/" + SdkUtils.SDK_VERSION + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static boolean hasPermission(String permission) {
        // During an IPC call this checks the calling process; otherwise it checks this app.
        return AppContext.getAppContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when this app hosts the MonitorService rather than the PartnerService. */
    public static boolean isMonitor() {
        return prefs().getBoolean("is_monitor", false);
    }

    public static void setMonitor(boolean isMonitor) {
        prefs().putBoolean("is_monitor", isMonitor);
    }

    /** True once the app stopped the SDK; it then stays off until the app starts it again. */
    public static boolean isServiceStopped() {
        return prefs().getBoolean("service_stopped", false);
    }

    public static void setServiceStopped(boolean stopped) {
        prefs().putBoolean("service_stopped", stopped);
    }

    public static void setServiceStarted(boolean started) {
        prefs().putBoolean("service_started", started);
    }

    public static void setCollecting(boolean collecting) {
        prefs().putBoolean("collecting", collecting);
    }

    /** Set by the remote config. */
    public static boolean isSdkDisabled() {
        return prefs().getBoolean("sdk_disabled", false);
    }

    /** Set by the remote config; a service that the app stopped is not restarted either. */
    public static boolean isRestartDisabled() {
        // True when either the config or a stop by the app says so.
        return prefs().getBoolean("restart_disabled", false) || isServiceStopped();
    }

    /**
     * Forgets the clients and the stored remote config.
     */
    public static void clearData() {
        // This removes the same key RemoteConfigManager stores under, so isStoredConfig becomes
        // false; the switches a config already wrote stay set.
        prefs().remove("clients");
        prefs().remove("package_list");
        prefs().remove("remote_config");
    }
}
