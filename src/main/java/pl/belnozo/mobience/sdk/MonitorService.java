package pl.belnozo.mobience.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * The one SDK service on the device that the other SDK apps bind to (action
 * "mobiencesdk."+package). It keeps the client list, shares out the data ids so that no two clients
 * collect the same one, and answers each client through its RemoteListener.
 */
public final class MonitorService extends Service {

    private static final String LOG_TAG = "MonitorService";
    /**
     * Static, so it only tells about this process: set in onCreate and cleared in onDestroy.
     */
    private static boolean sIsRunning = false;

    private RemoteListener mListener;

    private final IScript.ScriptStub mBinder = new IScript.ScriptStub() {

        @Override
        public void registerListener(RemoteListener listener) {
            // Binder calls arrive on pool threads, so mListener is read and written under this
            // lock.
            synchronized (MonitorService.this) {
                mListener = listener;
            }
        }

        @Override
        public void sendRequest(String packageName, String request) throws RemoteException {
            // A new UUID is made for every request, "getUUID" included.
            String uuid = MobienceShared.getRandomUUID();
            if ("getUUID".equals(request)) {
                answer(uuid, null);
                return;
            }
            // The caller gets the updated list before the other clients are told.
            String clients = addClient(packageName, SdkSettings.parseDataCollectors(request));
            answer(uuid, clients);

            // Tells the other clients about the new one
            Intent intent = new Intent(MobienceSDKReceiver.INTENT_FILTER_RECEIVER);
            intent.putExtra(MobienceSDKReceiver.EXTRAS_PACKAGE, packageName);
            intent.putExtra(MobienceSDKReceiver.EXTRAS_MONITOR, clients);
            sendBroadcast(intent);
        }
    };

    private void answer(String uuid, String clients) throws RemoteException {
        RemoteListener listener;
        synchronized (this) {
            // Copied under the lock and called outside it, so a slow remote listener does not
            // block registerListener. Only the most recently registered listener is answered.
            listener = mListener;
        }
        if (listener != null) {
            listener.deliverEvent(uuid, clients);
        }
    }

    /**
     * Puts the client into the stored list (the monitor's own app first) and returns the list as
     * JSON. The client collects each wanted id that no other client collects yet.
     */
    private String addClient(String packageName, ArrayList<Integer> wanted) {
        ArrayList<ClientObject> clients = SdkSettings.getClients();
        // The monitor's own app is put in only when the list is empty and the caller is another
        // app; it collects all of its own ids.
        if (clients.isEmpty() && !getPackageName().equals(packageName)) {
            ArrayList<Integer> own = SdkSettings.getDataCollectors();
            clients.add(new ClientObject(getPackageName(), own, new ArrayList<Integer>(own)));
        }
        // Walks backwards so that removing does not skip entries. This drops the caller's earlier
        // entry, so a repeated request replaces it and frees its ids first.
        for (int i = clients.size() - 1; i >= 0; i--) {
            if (clients.get(i).getPackageName().equals(packageName)) {
                clients.remove(i);
            }
        }
        ArrayList<Integer> toCollect = new ArrayList<Integer>();
        for (Integer id : wanted) {
            boolean taken = false;
            for (ClientObject client : clients) {
                // Example: A collects [1, 2] and B wants [2, 3], so B collects [3]. Ids are
                // checked only against other clients, so an id listed twice in wanted is added
                // twice.
                taken |= client.getDatasToCollect().contains(id);
            }
            if (!taken) {
                toCollect.add(id);
            }
        }
        // The caller is always last, so ids it wants go to clients listed before it.
        clients.add(new ClientObject(packageName, wanted, toCollect));

        JSONArray array = new JSONArray();
        ArrayList<String> packages = new ArrayList<String>();
        try {
            for (ClientObject client : clients) {
                array.put(client.toJson());
                packages.add(client.getPackageName());
            }
        } catch (JSONException e) {
            // On a JSON error, the clients written so far are still saved and returned.
            ErrorLogger.logException(LOG_TAG, "EX addClient", e);
        }
        SdkSettings.saveClientsData(array.toString());
        SdkSettings.savePackageList(packages);
        Logger.debug(LOG_TAG, "Clients: " + array);
        return array.toString();
    }

    public static void startService() {
        Context context = AppContext.getAppContext();
        context.startService(new Intent(context, MonitorService.class));
    }

    public static void stopService() {
        Logger.info("MobienceSDK", "Stop Monitor service!");
        Context context = AppContext.getAppContext();
        context.stopService(new Intent(context, MonitorService.class));
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Logger.info(LOG_TAG, "MonitorService.onCreate()");
        sIsRunning = true;
        if (!RemoteConfigManager.isStoredConfig()) {
            RemoteConfigManager.getSingleton().forceLoadRemoteConfig(null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(LOG_TAG, "MonitorService.onDestroy()");
        sIsRunning = false;
    }
}
