package pl.belnozo.mobience.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import pl.belnozo.mobience.sdk.listeners.CrashlyticsListener;
import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * Static SDK state: binding to the MonitorService of whichever package runs it, the enabled data
 * collectors, and the monitor state.
 */
public class MobienceSDKSystem {

	private static final String LOG_TAG = MobienceSDKSystem.class.getSimpleName();
	protected static CrashlyticsListener mCrashlyticsListener;
	protected static boolean mIsCollectAll = true;
	protected static ArrayList<Integer> mDataCollectors;
	private static boolean mFirstSaveMonitorState = true;

	public enum MONITOR_STATE {
		DEFAULT, HIDE_TRAY, BLOCK_DATA_BG;

		/**
		 * valueOf throws on null or an unknown name; both fall back to HIDE_TRAY.
		 */
		public static MONITOR_STATE fromString(String state) {
			try {
				return Enum.valueOf(MONITOR_STATE.class, state);
			} catch (Exception ex) {
				return HIDE_TRAY;
			}
		}
	};

	/**
	 * Binds only while no client data is stored. Collectors and the connection are prepared first
	 * because svcConn must exist before bindService uses it.
	 */
	static void bindService() {
		if (SdkSettings.getClients().size() != 0) {
			return;
		}
		loadDataCollectors();
		initServiceParams();
		Intent intent = new Intent();
		{
			String servicePack = getPackageMonitorServiceRunning();

			// No MonitorService is running in any package, so there is nothing to bind to.
			if (servicePack.length() <= 0) {
				return;
			}

			// The monitor is addressed by the action "mobiencesdk." plus its package name, then
			// resolved to an explicit intent. A missing intent filter surfaces as the exception
			// below.
			intent.setAction("mobiencesdk." + servicePack);
			try {
				intent = new Intent(SdkSettings.createExplicitIntent(AppContext.getAppContext(), intent));
				AppContext.getAppContext().bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				Logger.warning("MobienceSDK", "You must declare intent filter for MonitorService in manifest!");
			}
		}
	}

	static Context sContext;
	private static IScript service = null;
	private static RemoteListener.Stub collectorListener;
	static ServiceConnection serviceConnection;
	private static ServiceConnection svcConn = null;

	public static void connectService() {
		PartnerService.startService();
	}

	public static void disableBeaconNotifications(boolean isDisable) {
		AppContext.getAppSafePreferences().putBoolean("beacon_disable_notify", isDisable);
	}

	public static void enableDataCollector(boolean isEnable, int dataCollector) {
		if (mDataCollectors == null) {
			mDataCollectors = new ArrayList<Integer>();
		}
		if (isEnable) {
			if (!mDataCollectors.contains(dataCollector)) {
				mDataCollectors.add(dataCollector);
			}
		} else {
			if (mDataCollectors.contains(dataCollector)) {
				// Integer.valueOf removes by value; remove(int) would remove by position.
				mDataCollectors.remove(Integer.valueOf(dataCollector));
				// Disabling clears the collect-all flag, and nothing here sets it back.
				mIsCollectAll = false;
			}
		}

		saveDataCollector2SharedPref();
	}

	public static void getAdvertisingId(final Activity activity) {
		// try to get Google Play advertising_id
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
			// getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a
			// separate thread. Without Play Services, nothing is fetched.
			Thread thread = new Thread(new Runnable() {

				@Override
				@SuppressLint("CommitPrefEdits")
				public void run() {
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
						AppContext.getAppSafePreferences().putString("advertisingID", adInfo.getId());
					} catch (Throwable ex) {
						Logger.warnException("MobienceSDK", "EX getAdvertisingId() - getting Google Play Advertising ID exception", ex);

					}
				}
			});
			thread.start();
		}
	}

	static Context getAppContext() {
		return sContext;
	}

	public static CrashlyticsListener getCrashlyticsListener() {
		return mCrashlyticsListener;
	}

	public static String getEmail() {
		return SdkSettings.getEmail();
	}

	public static void initImageLoader(Context ctx) {}

	public static boolean isBeacon()
	{
		return false;
	}

	public static boolean isLoggingEnabled() {
		return true;
	}

	private static String getPackageMonitorServiceRunning() {
		ActivityManager manager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		// Returns the package of the first MonitorService found by class name, from any package,
		// or "" when none runs.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MonitorService.class.getName().equals(service.service.getClassName())) {
				return service.service.getPackageName();
			}
		}
		return "";
	}

	protected static void getUuidAtFirstTime(final DoneCallback callback) {
		// The listener stores the UUID, unbinds, and then calls the callback.
		RemoteListener.Stub uuidListener = new RemoteListener.Stub() {

			@Override
			public void deliverEvent(String uuid, String clientsJson) {
				MobienceShared.saveUUID(uuid);
				if (serviceConnection != null) {
					try {
						AppContext.getAppContext().unbindService(serviceConnection);
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					}
				}
				if (callback != null) {
					callback.onDone();
				}
			}
		};

		serviceConnection = new ServiceConnection() {

			IScript boundScript = null;

			@Override
			public void onServiceConnected(ComponentName name, IBinder iservice) {
				try {
					boundScript = IScript.ScriptStub.asInterface(iservice);
					try {
						boundScript.registerListener(uuidListener);
					} catch (RemoteException e1) {
						e1.printStackTrace();
						// The listener that unbinds will not be called, so the binding is released here.
						AppContext.getAppContext().unbindService(this);
						callback.onDone();
					}
					try {
						boundScript.sendRequest(AppContext.getAppContext().getPackageName(), "getUUID");
					} catch (RemoteException e1) {
						e1.printStackTrace();
						AppContext.getAppContext().unbindService(this);
						callback.onDone();
					}
				} catch (Exception ex) {
					ErrorLogger.logException(LOG_TAG, "Uncaught exception in getUuidAtFirstTime.onServiceConnected(): ", ex);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				boundScript = null;
			}
		};

		Intent intent = new Intent();
		{
			String servicePack = getPackageMonitorServiceRunning();

			if (servicePack.length() <= 0) {
				// With no monitor running, the callback fires immediately with no UUID fetched.
				callback.onDone();
				return;
			}

			intent.setAction("mobiencesdk." + servicePack);
			try {
				intent = new Intent(SdkSettings.createExplicitIntent(AppContext.getAppContext(), intent));
				AppContext.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception ex) {
				Logger.warning("MobienceSDK", "You must declare intent filter for MonitorService in manifest!");
			}
		}
	}

	public static void handleAppGotoBG() {
		// Only BLOCK_DATA_BG stops collection in the background and restarts it in the foreground.
		if (SdkSettings.getMonitorState() == MONITOR_STATE.BLOCK_DATA_BG) {
			Logger.debug(LOG_TAG, "handleAppGotoBG");
			MobienceSDK.stopService();
		}
	}

	public static void handleAppGotoFG() {
		if (SdkSettings.getMonitorState() == MONITOR_STATE.BLOCK_DATA_BG) {
			Logger.debug(LOG_TAG, "handleAppGotoFG");
			MobienceSDK.startService();
		}
	}

	private static void initServiceParams() {
		// Receives the client list from the monitor. For this package it adopts the collector list
		// the monitor holds, then rebuilds the package list and unbinds.
		collectorListener = new RemoteListener.Stub() {

			@Override
			public void deliverEvent(String uuid, String clientsJson) {
				SdkSettings.saveClientsData(clientsJson);
				MobienceShared.saveUUID(uuid);
				ArrayList<ClientObject> clients = SdkSettings.getClients();
				ArrayList<String> ListOfPackages = new ArrayList<String>();
				for (ClientObject client : clients) {
					ListOfPackages.add(client.getPackageName());
					Logger.debug("MobienceSDK", "MobienceSDKSystem startCollect c.getPackageName()==" + client.getPackageName());
					Logger.debug("MobienceSDK", "MobienceSDKSystem startCollect AppContext.getAppContext().getPackageName()==" + AppContext.getAppContext().getPackageName());

					if (client.getPackageName().equals(AppContext.getAppContext().getPackageName())) {
						mDataCollectors = client.getDatasToCollect();
						saveDataCollector2SharedPref();

						Logger.debug("MobienceSDK", "MobienceSDKSystem initServiceParams saveDataCollectorsToSharedPref==" + mDataCollectors);

					}
				}
				Logger.debug("MobienceSDK", "MobienceSDKSystem saveListPackagesToSharedPref==" + ListOfPackages.toString());

				SdkSettings.savePackageList(ListOfPackages);
				unbindService();
			}
		};

		svcConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder iservice) {
				try {
					Logger.debug("MobienceSDK", "onServiceConnected");
					service = IScript.ScriptStub.asInterface(iservice);
					try {
						service.registerListener(collectorListener);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					try {
						// The request sends this app's stored collectors to the monitor.
						service.sendRequest(AppContext.getAppContext().getPackageName(), SdkSettings.dataCollectorsToString(SdkSettings.getDataCollectors()));
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				} catch (Exception ex) {
					ErrorLogger.logException(LOG_TAG, "Uncaught exception in initServiceParams.onServiceConnected(): ", ex);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug("MobienceSDK", "onServiceDisconnected");
				service = null;
			}
		};
	}

	static boolean instalReferrerDependencyExist() {
		try {
			// Reflection detects the optional install referrer library without a compile-time
			// dependency.
			Class.forName("com.android.installreferrer.api.InstallReferrerClient");
		} catch (ClassNotFoundException e) {
			return false;
		}

		return true;
	}

	static boolean isMonitorRunning() {
		ActivityManager manager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches a MonitorService in any package, unlike isPartnerRunning and
			// isServiceRunning, which require this package.
			if (MonitorService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}

	static boolean isPartnerRunning() {
		ActivityManager manager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (PartnerService.class.getName().equals(service.service.getClassName()) && AppContext.getAppContext().getPackageName().equals(service.service.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	public static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MonitorService.class.getName().equals(service.service.getClassName()) || PartnerService.class.getName().equals(service.service.getClassName())) {
				if (AppContext.getAppContext().getPackageName().equals(service.service.getPackageName())) {
					return true;
				}
			}
		}

		return false;
	}

	private static void loadDataCollectors() {
		mDataCollectors = SdkSettings.getDataCollectors();
		// 30 or more stored collectors count as collect-all; 29 gives false.
		mIsCollectAll = mDataCollectors.size() >= 30;
	}
	protected static void saveDataCollector2SharedPref() {
		if (mDataCollectors != null) {
			// Data collector 22 is always collected
			if (!mDataCollectors.contains(22)) {
				// Adds in place, so mDataCollectors itself also gains 22.
				mDataCollectors.add(22);
			}
			SdkSettings.saveDataCollectors(mDataCollectors);
		}
	}


	protected static void setMonitorState(MONITOR_STATE newState)
	{
		MONITOR_STATE currentState = SdkSettings.getMonitorState();

		Logger.debug(LOG_TAG, "setMonitorState: current state = " + currentState + ", new state = " + newState);

		// Unchanged states return before mFirstSaveMonitorState is cleared.
		if (currentState == newState) {
			return;
		}

		// The first saved state in a process skips these checks. Later, HIDE_TRAY cannot replace
		// BLOCK_DATA_BG and is refused when both the device and the app target are Android O or
		// newer.
		if (newState == MONITOR_STATE.HIDE_TRAY && !mFirstSaveMonitorState) {
			if (currentState == MONITOR_STATE.BLOCK_DATA_BG) {
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppContext.getAppContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
				Logger.warning("MobienceSDKSystem", "HIDE_TRAY is not allowed since Android O!");
				return;
			}
		}

		mFirstSaveMonitorState = false;

		AppContext.getAppSafePreferences().putString("monitor_state", newState.toString());
		Logger.debug("MobienceSDKSystem", "Monitor State " + newState);
	}

	public static void setPauseStatus(boolean isPause) {
		Logger.info("setPauseStatus " + isPause);
		MobienceSDKReceiver.setPauseStatus(isPause);
	}

	public static void trackAppInstall(long appInstallTime, long appReferrerClickTime){
		// Throws MobienceException when no context is set; callers must initialise the SDK first.
		if (sContext == null) {
			Log.d("---->","Tracking of installation event " + appInstallTime + " FAILED. App context was not set.");
			Logger.error("Tracking of installation event " + appInstallTime + " FAILED. App context was not set.");
			Logger.error("To use event tracking MobienceSDK must be properly initialized. Please call setAppContext() from your Application subclass. Then call setApiKey() and startService() from your activity. Please refer to MobienceSDK documentation for more details.");
			throw new MobienceSDK.MobienceException("Tracking of event " + appInstallTime + " FAILED. App context was not set.");
		}
		Log.d("---->","Tracking of installation event " + appInstallTime);
		// Sent explicitly to this app's receiver, which handles it in the
		// INTENT_FILTER_TRACK_APP_INSTALL_EVENT branch.
		Intent i = new Intent(MobienceSDKReceiver.INTENT_FILTER_TRACK_APP_INSTALL_EVENT, null, MobienceSDKSystem.getAppContext(), MobienceSDKReceiver.class);
		i.putExtra(MobienceSDKReceiver.EXTRAS_APP_INSTALL_EVENT_TIMESTAMP, appInstallTime);
		i.putExtra(MobienceSDKReceiver.EXTRAS_APP_REFERRER_EVENT_TIMESTAMP, appReferrerClickTime);
		sContext.sendBroadcast(i);

	}

	private static void unbindService() {
		if (svcConn != null) {
			try {
				AppContext.getAppContext().unbindService(svcConn);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
	}

	interface DoneCallback {
		void onDone();
	}
}
