/*
 * Registers the app's user on a server, retrying failed attempts after growing randomized delays
 * and otherwise waiting for a connectivity broadcast. createNewUser goes through the singleton to
 * createUserOnServer, which starts a CreateUserTask at once when the network is up, or registers a
 * receiver that calls createNewUser again once connectivity returns. The task callbacks drive the
 * rest: failures marked ERROR, TIME OUT or ERROR_500 schedule retries on a Handler, and success
 * marks the user created, cancels any pending retry and calls dispose. Static fields hold the
 * retry count, the in-flight flag and the backoff interval, which is also kept in preferences.
 */
package pl.belnozo.mobience.sdk.user;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.Random;

import org.json.JSONObject;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.communication.ClientManagerTask;
import pl.belnozo.mobience.sdk.communication.CreateUserTask;
import pl.belnozo.mobience.sdk.communication.IHTTPClientTaskListener;
import pl.belnozo.mobience.sdk.utils.CustomMsgException;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * User Management class for SDK
 */
public class UserManagement implements
		IHTTPClientTaskListener {

	private static final String CURR_INTERVAL = "curr_interval_create_user";

	final static int MAX_RETRY = 3;
	final static int RAND_RANGE = 2 * 60 * 60 * 1000; // 2h
	final static int MIN_INTERVAL_RETRY = 5 * 60 * 1000; // 5 min
	final static int MAX_INTERVAL_RETRY = 24 * 60 * 60 * 1000; // 24h
	final static int TIME_RETRY = 15 * 1000;

	private static final String LOG_TAG = "UserManagement";

	static int sRetryTimes = 0;
	/**
	 * Loaded from preferences when the singleton is built, so the grown backoff carries over to
	 * later instances.
	 */
	static int sCurrentInterverRetry = MIN_INTERVAL_RETRY;

	static UserManagement mInstance;

	Handler mHandler;

	static BroadcastReceiver networkStateReceiver;

	/**
	 * Keeps a second request from starting while one is in flight. It is cleared on success, on a
	 * failure that is not retried, when retries run out, and when a new singleton is built.
	 */
	static boolean sIsCreating = false;

	Runnable createUserRunnable = new Runnable() {
		@Override
		public void run() {
			createUser();

		}
	};

	private boolean mIsNetworkAvailable = false;

	private UserManagement() {
		sCurrentInterverRetry = getCurrentInterval();
	}

	public static void createNewUser(String referrer) {
		getSingleton().createUserOnServer(referrer);

	}

	private void createUser() {
		JSONObject node = new JSONObject();

		ErrorLogger.putUserData(node);
		Logger.debug("MobienceSDK", "User node: " + node.toString());

		CreateUserTask task = new CreateUserTask(node);
		task.setTaskListener(this);
		task.execute();
	}

	/**
	 * Releases the singleton and unregisters the network receiver
	 */
	public static void dispose() {
		Logger.info(LOG_TAG, "UserManagement dispose");
		synchronized (UserManagement.class) {
			if (mInstance != null) {
				mInstance = null;

				if (networkStateReceiver != null) {
					AppContext.getAppContext().unregisterReceiver(
							networkStateReceiver);
					networkStateReceiver = null;
				}
			}
		}
	}

	private int getCurrentInterval() {
		return AppContext.getAppSafePreferences2().getInt(CURR_INTERVAL,
				MIN_INTERVAL_RETRY);
	}

	/**
	 * With the network up, adds a random 0 to just under 2 h to the interval and caps it at 24 h.
	 * For example, 5 min (300000 ms) plus a draw of 3600000 ms gives 3900000 ms, about 65 min.
	 * Without network, it returns a fixed 15 s and leaves the interval unchanged.
	 */
	private int getRetryTime() {
		Random r = new Random(); // generacja losowej liczby z przedziału

		if (ErrorLogger.isNetworkAvailable()) {
			sCurrentInterverRetry += r.nextInt(RAND_RANGE);
			if (sCurrentInterverRetry > MAX_INTERVAL_RETRY)
				sCurrentInterverRetry = MAX_INTERVAL_RETRY;
			return sCurrentInterverRetry;
		}

		return TIME_RETRY;
	}

	public static UserManagement getSingleton() {
		synchronized (UserManagement.class) {
			if (mInstance == null) {
				mInstance = new UserManagement();
				// dispose only nulls mInstance, so a new instance resets the flag itself.
				sIsCreating = false;
			}

			return mInstance;
		}
	}

	private void registerConnectionBroadcast() {
		// One receiver at a time: a registered one already waits for the network.
		if (networkStateReceiver != null)
			return;
		networkStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Acts only when the network goes from unavailable to available, so repeated
				// broadcasts while connected do not start creation again.
				if (!mIsNetworkAvailable && ErrorLogger.isNetworkAvailable()
						&& !ErrorLogger.isUserCreated()) {
					UserManagement.createNewUser("");
				}

				mIsNetworkAvailable = ErrorLogger.isNetworkAvailable();

			}
		};
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		AppContext.getAppContext().registerReceiver(networkStateReceiver,
				intentFilter);
	}

	/**
	 * After MAX_RETRY (3) scheduled retries, it stops timed retries and hands over to the
	 * connectivity receiver. The interval is saved before posting, so the next delay grows from
	 * it.
	 */
	private void retryRegister() {
		if (sRetryTimes < MAX_RETRY) {
			sRetryTimes++;

			if (mHandler != null) {
				int time = getRetryTime();
				saveCurrentInterval(sCurrentInterverRetry);
				mHandler.postDelayed(createUserRunnable, time);
				Logger.info(LOG_TAG, "Retry time "+time/1000+" secs");
			}
		} else {
			sIsCreating = false;
			registerConnectionBroadcast();
		}

	}

	private void saveCurrentInterval(int time) {
		AppContext.getAppSafePreferences2().putInt(CURR_INTERVAL, time);
	}

	/**
	 * Create user on server
	 * 
	 * @param referrer
	 *            - referrer, stored when not empty
	 */
	public void createUserOnServer(String referrer) {

		if (referrer != null && referrer.length() > 0) {
			ErrorLogger.saveReferrer(referrer);
		}

		mIsNetworkAvailable = ErrorLogger.isNetworkAvailable();

		if (ErrorLogger.isNetworkAvailable()) {

			// The check and set of sIsCreating happen under one lock, so concurrent callers start
			// at most one request. new Handler() binds to the calling thread's Looper, which is
			// where retries will run.
			synchronized (mInstance) {
				if (sIsCreating)
					return;
				sIsCreating = true;

				sRetryTimes = 0;

				mHandler = new Handler();
				createUser();
			}
		} else {
			registerConnectionBroadcast();
		}
	}

	@Override
	public void onHttpTaskFailed(Object result, ClientManagerTask sender) {
		if (result instanceof String) {
			Logger.info(LOG_TAG, "CreateUser fail:" + result.toString());
			ErrorLogger.logException(LOG_TAG, "CreateUser error, code 400",
					new CustomMsgException(result.toString()));

			// Only these three results are retried. Any other failure message ends the attempt
			// with no retry and no receiver.
			if (result.toString().equals("ERROR")) {
				retryRegister();
			} else if (result.toString().equals("TIME OUT")) {
				retryRegister();
			} else if (result.toString().equals("ERROR_500")) {
				retryRegister();
			} else {
				sIsCreating = false;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onHttpTaskSuccess(Object result, ClientManagerTask sender) {
		if (result instanceof String) {
			Logger.info(LOG_TAG, "CreateUser Success:" + result.toString());
			ErrorLogger.markUserCreated();
			
			if (mHandler != null) {
				mHandler.removeCallbacks(createUserRunnable);
				mHandler = null;
			}

			// Unregisters the receiver and drops the singleton. The backoff then goes back to 5
			// min and is saved for the next time.
			dispose();
			sIsCreating = false;

			sCurrentInterverRetry = MIN_INTERVAL_RETRY;
			saveCurrentInterval(sCurrentInterverRetry);
		}
	}

	public void setCreating(boolean isCreating) {
		sIsCreating = isCreating;
	}
}
