package pl.belnozo.mobience.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.belnozo.mobience.sdk.datacollectors.DataCollectorsManager;
import pl.belnozo.mobience.sdk.datacollectors.mock.MockDataCollector;
import pl.belnozo.mobience.sdk.email.EmailManagement;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.hitemitter.RealtimeHitEmitterGemiusManager;
import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * Receiver that handles boot, new SDK instance, service stop, connectivity and event tracking broadcasts.
 */

public class MobienceSDKReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = MobienceSDKReceiver.class.getSimpleName();

	/**
	 * Broadcast intent action indicating that the BootCompleted.
	 */
	public static final String INTENT_FILTER_AFTER_BOOT = "pl.belnozo.mobience.sdk.bootcompleted";

	/**
	 * Broadcast intent action indicating that the NewInstalled package with MobienceSDK.
	 */
	public static final String INTENT_FILTER_RECEIVER = "pl.belnozo.mobience.sdk.newinstance";

	public static final String INTENT_FILTER_SERVICE_STOP = "pl.belnozo.mobience.sdk.servicestop";
	
	public static final String INTENT_FILTER_TRACK_EVENT = "pl.belnozo.mobience.sdk.trackevent";
	public static final String EXTRAS_EVENT_NAME= "pl.belnozo.mobience.eventname";
	public static final String EXTRAS_EVENT_DATA= "pl.belnozo.mobience.eventdata";
	
	public static final String EXTRAS_APP_INSTALL_EVENT_TIMESTAMP = "pl.belnozo.mobience.eventappinstalltimestamp";//Long
	public static final String EXTRAS_APP_REFERRER_EVENT_TIMESTAMP = "pl.belnozo.mobience.eventappreferrertimestamp";//Long
	public static final String INTENT_FILTER_TRACK_APP_INSTALL_EVENT = "pl.belnozo.mobience.sdk.trackappinstallevent";

	public static final String EXTRAS_PACKAGE = "pl.belnozo.mobience.sdk_package";
	public static final String EXTRAS_MONITOR = "pl.belnozo.mobience.sdk_monitor";
	public static final String EXTRAS_COLLECTORS = "pl.belnozo.mobience.sdk_datacollectors";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The whole body is wrapped so that any exception from the handlers is logged here instead
		// of leaving onReceive.
		try {
		if (intent == null)
		{
			return;
		}

		// All three boot actions are handled the same way. A stopped SDK stays down across
		// reboots, and after starting, this app relays its own boot notice through
		// INTENT_FILTER_AFTER_BOOT.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") || intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWERON")/** HTC Quick boot - not standart**/ )
		{
			Logger.debug(LOG_TAG, "BootReceiver.onReceive() ON BOOT");
			if (SdkSettings.isServiceStopped())
				return;
			initService(context);
			sendBroadcastToOtherClients();
		}
		else if (intent.getAction().equals(INTENT_FILTER_AFTER_BOOT))
		{
			// Apps holding the boot permission start on their own boot broadcast
			if (SdkSettings.hasPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED))
			{
				return;
			}
			if (SdkSettings.isServiceStopped())
			{
				return;
			}

			initService(context);
		}
		else if (intent.getAction().equals(INTENT_FILTER_RECEIVER))
		{

			Bundle bundle = intent.getExtras();
			// Announcements are ignored until an API key is set.
			if (bundle == null || SdkSettings.getApiKey() == null)
			{
				return;
			}

			String pack = bundle.getString(EXTRAS_PACKAGE);
			String clientsJson = bundle.getString(EXTRAS_MONITOR);
			String newDataCollectors = bundle.getString(EXTRAS_COLLECTORS);

			// This is this app's own announcement carrying collector settings. The collectors are
			// stored first. If no MonitorService runs on the device, this app becomes the monitor.
			// Otherwise it becomes a partner if it is not yet listed. Returning here keeps the own
			// package out of the client-data branch below.
			if (AppContext.getAppContext().getPackageName().equals(pack) && newDataCollectors != null)
			{
				SdkSettings.updateDataCollectors(newDataCollectors);
				if (MobienceSDKSystem.isMonitorRunning()==false)
				{
					SdkSettings.setMonitor(true);
					MonitorService.startService();
				}
				else
				{
					if (SdkSettings.getPackageList().contains(pack) == false)
					{
						SdkSettings.setMonitor(false);
						PartnerService.startService();
					}
				}
				return;
			}

			// An empty package list means no client data has been received yet, so nothing is
			// merged.
			if (SdkSettings.getPackageList().size() == 0)
			{
				return;
			}

			// The monitor does not record announcements from other packages here.
			if (SdkSettings.isMonitor())
			{
				return;
			}

			// Another package announced itself: store its client data and refresh the package list
			if (!AppContext.getAppContext().getPackageName().equals(pack) && SdkSettings.getPackageList().contains(pack) == false && clientsJson != null)
			{
				SdkSettings.saveClientsData(clientsJson);
				// The list is rebuilt from every stored client rather than appended, so it mirrors
				// the saved client data.
				ArrayList<String> ListOfPackages = new ArrayList<String>();
				for (ClientObject client : SdkSettings.getClients())
				{
					ListOfPackages.add(client.getPackageName());
				}
				SdkSettings.savePackageList(ListOfPackages);
			}
			return;
		}
		else if (intent.getAction().equals(INTENT_FILTER_SERVICE_STOP))
		{
			Bundle bundle = intent.getExtras();
			if (bundle == null)
			{
				return;
			}

			String pack = bundle.getString(EXTRAS_PACKAGE);

			if (AppContext.getAppContext().getPackageName().equals(pack))
			{
				// The stopped flag is set first so that later boot broadcasts return early instead
				// of restarting the service.
				SdkSettings.setServiceStopped(true);
				
				SdkSettings.clearData();
				if (SdkSettings.isMonitor())
				{
					MonitorService.stopService();
				}
				else
				{
					PartnerService.stopService();
				}
				RemoteConfigManager.dispose();
				EmailManagement.dispose();
				HitCollectorManager.dispose();
				DataCollectorsManager.dispose();
				MobienceShared.dispose();
				return;
			}

			// A stop from another package only drops that package from local tracking.
			PackageChangesReceiver.removePackage(pack);
			return;
		}
		else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			// Connectivity state is updated before pending hits are flushed.
			RealtimeHitEmitterGemiusManager.handleConnectivityChange();
			RealtimeHitEmitterGemiusManager.flushPendingHits();
		}else if(intent.getAction().equals(INTENT_FILTER_TRACK_EVENT)){
			
			String eventName = intent.getStringExtra(EXTRAS_EVENT_NAME);
			Map<String,Object> extras = new HashMap<>();
			// Only the event name is forwarded; it is null when the extra is absent.
			extras.put("name",eventName);
			DataCollectorsManager.getSingleton().addEventHitToRealtimeGemius(extras);
		}else if(intent.getAction().equals("pl.belnozo.mobience.sdk.sessionReceiver")){

			try {

				Map<String, Object> extras = new HashMap<>();
				// Missing session extras are recorded as 0.
				extras.put("startSession", intent.getLongExtra("sessionStart",0));
				extras.put("stopSession", intent.getLongExtra("sessionStop",0));
				extras.put("sessionPeriod", intent.getLongExtra("sessionPeriod", 0));

				DataCollectorsManager.getSingleton().addHit(new MockDataCollector(), extras);
			}catch (Exception ex){
				ex.printStackTrace();
				ErrorLogger.logException(LOG_TAG, "EX SessionReceiver grab data exception", ex);
			}

		}else if(intent.getAction().equals(INTENT_FILTER_TRACK_APP_INSTALL_EVENT)){
			// getLongExtra returns a primitive, which is boxed here; a missing timestamp becomes
			// 0.
			Long appInstallTimestamp = intent.getLongExtra(EXTRAS_APP_INSTALL_EVENT_TIMESTAMP,0);
			Long appReferrerClickTimestamp = intent.getLongExtra(EXTRAS_APP_REFERRER_EVENT_TIMESTAMP,0);


			Map<String,Object> extras = new HashMap<>();
			extras.put("appInstallTimestamp",appInstallTimestamp);
			extras.put("appReferrerClickTimestamp",appReferrerClickTimestamp);

			DataCollectorsManager.getSingleton().addAppInstallEventHitToRealtimeGemius(extras);
		}
		}catch (Exception ex){
			ErrorLogger.logException(LOG_TAG, "Uncaught exception in BroadcastReceiver.onReceive(): ", ex);
		}
	}

	/**
	 * Does nothing if this package already runs either service. The stored monitor flag picks
	 * which service to start.
	 */
	private void initService(Context context)
	{
		// Check for previous running service
		if (MobienceSDKSystem.isServiceRunning())
			return;

		ConnectionHelper.initialize();
		if (SdkSettings.isMonitor())
		{
			MonitorService.startService();
		}
		else
		{
			PartnerService.startService();
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void sendBroadcastToOtherClients()
	{
		// From Android O, implicit broadcasts are not delivered to manifest-declared receivers, so
		// the intent names this receiver explicitly. That explicit intent reaches only this app.
		// Below O, the bare action reaches every receiver declaring it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent i = new Intent(INTENT_FILTER_AFTER_BOOT, null, AppContext.getAppContext(), MobienceSDKReceiver.class);
			i.putExtra(EXTRAS_PACKAGE, AppContext.getAppContext().getPackageName());
			AppContext.getAppContext().sendBroadcast(i);
		} else {
			Intent i = new Intent(INTENT_FILTER_AFTER_BOOT);
			i.putExtra(EXTRAS_PACKAGE, AppContext.getAppContext().getPackageName());
			AppContext.getAppContext().sendBroadcast(i);
		}
	}

	public static void setPauseStatus(boolean isPause)
	{
		Intent i = new Intent("INTENT_BEACON_LISTENER");
		i.putExtra("isPause", isPause);
		AppContext.getAppContext().sendBroadcast(i);
	}

	public static void setStartAppOnBoot(boolean flag)
	{
		Logger.debug(LOG_TAG, "BootReceivier.setStartAppOnBoot(true)");
		Context context = AppContext.getAppContext();
		ComponentName receiver = new ComponentName(context, MobienceSDKReceiver.class);
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP keeps the app process running while the component state changes.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void stopService()
	{
		// Same delivery split as sendBroadcastToOtherClients; the receiver handles it in the
		// INTENT_FILTER_SERVICE_STOP branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent i = new Intent(INTENT_FILTER_SERVICE_STOP, null, AppContext.getAppContext(), MobienceSDKReceiver.class);
			i.putExtra(EXTRAS_PACKAGE, AppContext.getAppContext().getPackageName());
			AppContext.getAppContext().sendBroadcast(i);
		} else {
			Intent i = new Intent(INTENT_FILTER_SERVICE_STOP);
			i.putExtra(EXTRAS_PACKAGE, AppContext.getAppContext().getPackageName());
			AppContext.getAppContext().sendBroadcast(i);
		}
	}

}
