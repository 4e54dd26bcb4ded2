package pl.belnozo.mobience.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

import pl.belnozo.mobience.sdk.datacollectors.DataCollectorsManager;
import pl.belnozo.mobience.sdk.email.EmailManagement;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * Listens for package removals and data clears and drops the affected package from the shared
 * client list, handing its data ids to other clients.
 */
class PackageChangesReceiver extends BroadcastReceiver {

    /**
     * Returns at once when the package is not in the stored package list, so an unknown or
     * repeated removal changes nothing.
     */
    public static void removePackage(String packageName) {
        ArrayList<String> packageNames = SdkSettings.getPackageList();
        if(packageNames.size() == 0 || !packageNames.contains(packageName)) {
            return;
        }
        ArrayList<ClientObject> clientObjects = SdkSettings.getClients();
        ArrayList<Integer> datasToHandOver = new ArrayList<>();
        ClientObject uninstallClientObject = null;
        for(ClientObject clientObject : clientObjects) {
            if(clientObject.getPackageName().equals(packageName)) {
                uninstallClientObject = clientObject;
                break;
            }
        }
        // Only the first client entry with a matching package name is removed. With no match, the
        // data list stays empty and no hand-over happens.
        if(uninstallClientObject != null) {
            datasToHandOver = uninstallClientObject.getDatasToCollect();
            clientObjects.remove(uninstallClientObject);
            SdkSettings.saveClientObjects(clientObjects);
        }

        // Hand the removed package's data over to the first remaining client that wants it
        boolean containsCurrentPackage = false;
        if(datasToHandOver.size() > 0) {
            for(Integer dataId : datasToHandOver) {
                // Each data id goes to the first client in list order whose wanted ids contain it.
                // Later clients never receive the same id.
                for(int i = 0; i < clientObjects.size(); i++) {
                    ClientObject clientObject = clientObjects.get(i);
                    if(clientObject.getDatasWantCollect().contains(dataId)) {
                        clientObject.getDatasToCollect().add(dataId);
                        clientObjects.set(i, clientObject);
                        // Records that this app took over at least one id, so its collectors must
                        // be rebuilt with the new active set.
                        if(AppContext.getAppContext().getPackageName().equals(clientObject.getPackageName())) {
                            containsCurrentPackage = true;
                        }
                        break;
                    }
                }
            }
        }

        if(containsCurrentPackage) {
            for(ClientObject clientObject : clientObjects) {
                if(clientObject.getPackageName().equals(AppContext.getAppContext().getPackageName())) {
                    // The managers are disposed after the active ids change so that they are
                    // rebuilt with the new set.
                    SdkSettings.saveDataCollectors(clientObject.getDatasToCollect());
                    RemoteConfigManager.dispose();
                    EmailManagement.dispose();
                    HitCollectorManager.dispose();
                    DataCollectorsManager.dispose();
                }
            }
        }

        // Saved even when nothing was handed over, because the client entry may already have been
        // removed above.
        SdkSettings.saveClientObjects(clientObjects);

        // The first entry in the package list is treated specially. Removing it may require
        // switching this app from the partner service to the monitor service.
        if(packageName.equals(packageNames.get(0))) {
            String ownPackage = AppContext.getAppContext().getPackageName();
            ArrayList<String> packageList = SdkSettings.getPackageList();
            // The list is reloaded from settings rather than taken from the earlier copy. If this
            // app is not in it, the index is -1.
            int ownIndex = packageList.contains(ownPackage) ? packageList.indexOf(ownPackage) : -1;
            // True only when this app is second in the stored list, which makes it the next first
            // entry after the removal.
            if(ownIndex - 1 == 0) {
                //stop partner service
                SdkSettings.setMonitor(true);
                PartnerService.stopService();
                //start monitor service
                MonitorService.startService();
            }
            packageNames.remove(0);
            SdkSettings.savePackageList(packageNames);
        } else {
            if(packageNames.contains(packageName)) {
                packageNames.remove(packageName);
                SdkSettings.savePackageList(packageNames);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Added, restarted and replaced broadcasts also reach this receiver because start()
        // registers them, but they are ignored here.
        if(!action.equals(Intent.ACTION_PACKAGE_REMOVED) && !action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED)) {
            return;
        }
        // A removal counts only when the package data was removed too, as in an uninstall. A data
        // clear always counts.
        boolean dataRemoved = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false) || action.equals(Intent.ACTION_PACKAGE_DATA_CLEARED);
        if(!dataRemoved) {
            return;
        }

        String packageName = intent.getData().getSchemeSpecificPart();

        removePackage(packageName);
    }

    @SuppressLint("InlinedApi")
    void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Without the package data scheme, the package broadcasts registered above would not match
        // this filter.
        intentFilter.addDataScheme("package");

        AppContext.getAppContext().registerReceiver(this, intentFilter);
    }

    void stop() {
        AppContext.getAppContext().unregisterReceiver(this);
    }
}
