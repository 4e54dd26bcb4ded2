/*
 * Holds process-wide state and static helpers used across the app. It opens and probes the SQLite
 * connection behind the shared Database store, tracks BackgroundTask threads, logs to Flurry and
 * two Google Analytics trackers, places banner and interstitial ads, caches bitmaps in memory and
 * in the store, decides paid features from the billing processor, and builds day names for the
 * programme views. onCreate assigns the static instance and the other shared state. Most static
 * helpers reach the app through instance, so they rely on onCreate having run in the current
 * process. Banner views are found again by the view tag "5000", and their loaded state lives in
 * adLoadedMap under the banner name plus the week number.
 */
package cz.galrirex.telemagazyn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.gemius.sdk.Config;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusShare;

import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.ContextProvider;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Programme;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.WeakHashMap;

import pl.belnozo.mobience.sdk.MobienceSDK;
import pl.belnozo.mobience.sdk.MobienceSDKSystem;

public class AppClass extends Application {
	private AppDbHelper m_hlpDatabase;
	private SQLiteDatabase m_dbConnection;

	/**
	 * Shared store over the open connection. initDatabase creates it once and afterwards only
	 * swaps its connection; closeDatabase leaves it with none.
	 */
	public static Database dataStore;
	
	private CallbackManager m_FacebookCallbackManager;
	
	/**
	 * Set in onCreate, except in a process whose name contains "mobience", where static helpers
	 * that read it meet null.
	 */
	public static AppClass instance;
	public static boolean debugView;
    public static AppSettings appState;

	public BillingProcessor bpBilling;
    public static TimeZone tzDefault;

	
	public static int weekNumber;
	static String[] DaysNameShort, MonthsName;
	static String[] dayNames = new String[7];
	
	public static PublisherInterstitialAd overlayAd;
	public static boolean adLoadedFlag;
	public static boolean inh;
	
	private PublisherAdView bannerAd;
	private boolean banLoaded;
	
	/**
	 * 0 follows the system (MODE_NIGHT_AUTO), 1 forces light and 2 forces dark; the value is
	 * persisted under "nm" in the "nm" preferences.
	 */
	public static int nightMode;
	
	public static ExtraType actualPremiumA, actualPremiumB;
	public static boolean actualAdFreeW, actualStoreFeatInCloudW;
	public static boolean actualPrePlayITV;
	
	/**
	 * Maps a programme id to the time in milliseconds it was last opened from an intent;
	 * canOpenProgram reads it.
	 */
	public static HashMap<String, Long> openedPrograms=new HashMap<>();
	public static MainActivity.TimeNavInfo timeNavInfo = new MainActivity.TimeNavInfo();
	
	public static String notificationChannelID="Alarmy";

	/**
	 * Holds the threads that are between the start and the end of BackgroundTask.run; every access
	 * locks the list itself.
	 */
	static final ArrayList<BackgroundTask> runningTasks = new ArrayList<>();

	static String appTrackerId = "YOUR_GA_APP_TRACKER_ID";
	static String webTrackerId = "YOUR_GA_WEB_TRACKER_ID";
	static String appTrackerIdPremium = "YOUR_GA_APP_TRACKER_ID_PREMIUM";
	static String webTrackerIdPremium = "YOUR_GA_WEB_TRACKER_ID_PREMIUM";

	/**
	 * Keyed by makeKey(banner name, week number). This class stores only true here, set when that
	 * banner's ad has finished loading.
	 */
	public static HashMap<String, Boolean> adLoadedMap = new HashMap<>();
	public static ArrayList<PublisherAdView> bannerAdViews = new ArrayList<>();
	public static long lastTimestamp = 0L;
	public static boolean adsDisabled = false;
	/** Set when a screen was left with back (ActivityWeekList). */
	public static boolean backPressed;

	/** A purchase chosen on a purchase screen (main or alternative option), carried out by MainActivity. */
	public static ExtraType purchaseFeature, purchaseFeatureAlt;
	public static boolean purchaseRequested;
	/** Set for the main screen: a login happened (loginStateChanged, loginCompleted), or the login or a list screen was left (reloadChannels). */
	public static boolean loginStateChanged, reloadChannels, loginCompleted;
	/** Set when the lists screen was left, after its lists were cut to what the paid extras allow. */
	public static boolean premiumChecked;

	/**
	 * The premium flag the current trackers were built for; null until initTrackers first builds
	 * them.
	 */
	private Boolean trackersPremium;
	GoogleAnalytics analytics;
	Tracker trackerAppScreen;
	Tracker trackerWebScreen;

	public HashMap<String, Object> globalMap = new HashMap<>();
	/**
	 * Memory cache of decoded bitmaps keyed by URL, emptied in onLowMemory; every lookup and write
	 * locks the map.
	 */
	private final WeakHashMap<String, Bitmap> bitmapCache = new WeakHashMap<>();

	//This weekday index is used to get array index from calendar day numbers (1-7) and can display week starting monday
	int[] weekdayIndex=new int[]{-1, 6, 0,1,2,3,4,5};

	/**
	 * Both lists are guarded by the activeLoaders lock; canStartLoader allows new work while fewer
	 * than 3 loaders are registered.
	 */
	final ArrayList<ImageRequest> pendingLoaders = new ArrayList<>();
	final ArrayList<ImageRequest> activeLoaders = new ArrayList<>();


    /**
     * A task appears in the list only once its run method starts, so right after start() this can
     * still return false. Several tasks may share one id, and any match counts.
     */
    public static boolean isTaskRunning(int nTaskID) {
        synchronized (runningTasks) {
            for (int i = runningTasks.size() - 1; i >= 0; i--)
                if (runningTasks.get(i).taskId == nTaskID)
                    return true;
            return false;
        }
    }

    /**
     * The activity must be a BaseActivity, otherwise the cast throws before any thread starts.
     * RequestTask hides the work indicator again after doInBackground, on success or failure.
     */
    public static void runBackgroundTask(@NonNull Activity act, int taskID, LoadCallback task){
        BaseActivity actB=(BaseActivity)act;
        RequestTask rt=new RequestTask(taskID, task, actB);
        // setDaemon must come before start, because Thread rejects it on a running thread.
        rt.setDaemon(task.runAsDaemon());
        rt.start();
        if(task.showsWorkIndicator())
            actB.setWorkIndicatorVisible(true);
    }



	/**
	 * Both paths log the Flurry event. A programme view also counts a Flurry page view and sends a
	 * screen hit; any other call sends a Google Analytics event in category Main.
	 */
	public static void logPageEvent(String strData, boolean isProgAct){
		if(isProgAct) {
			FlurryAgent.logEvent(strData);
			FlurryAgent.onPageView();

			trackScreen(strData);
		}else{
			FlurryAgent.logEvent(strData);
			
			trackEvent(strData);
		}
	}

	public static void logSimpleEvent(String strData){
		logPageEvent(strData, false);
	}
	
	public static void trackResourceSafe(int res){
		try{
			trackResourceString(res);
		}catch(Exception e){}
	}
	public static void trackResourceWithFlag(int res, boolean progView){
		try{
            trackResourceStringWithFlag(res, progView);
		}catch(Exception e){}
	}

	public static void trackScreenSafe(String scrName){
		try{
			logSimpleEvent(scrName);
		}catch(Exception e){}
	}
	/**
	 * Sends the same screen hit to the web tracker and the app tracker. Before initTrackers the
	 * trackers are null, the exception is swallowed and nothing is sent.
	 */
	public static void trackScreen(String scrName){
		try {
			instance.trackerWebScreen.setScreenName(scrName);
			instance.trackerWebScreen.send(new HitBuilders.AppViewBuilder().build());
			instance.trackerAppScreen.setScreenName(scrName);
			instance.trackerAppScreen.send(new HitBuilders.AppViewBuilder().build());
		}catch (Exception e){}
	}
	

	
	public static void trackEvent(String strEv){
		try {
			// Clearing the screen name first keeps the event from being tied to the last screen
			// set by trackScreen.
			instance.trackerWebScreen.setScreenName(null);
			instance.trackerWebScreen.send(new HitBuilders.EventBuilder("Main", strEv).build());
			instance.trackerAppScreen.setScreenName(null);
			instance.trackerAppScreen.send(new HitBuilders.EventBuilder("Main", strEv).build());
		}catch (Exception e){}
	}

    public static void trackResourceString(int res){
	    logPageEvent(instance.getString(res), false);
    }
    public static void trackResourceStringWithFlag(int res, boolean progView){
        logPageEvent(instance.getString(res), progView);
    }

	public static boolean areTrackersReady(){
		AppClass app=instance;
		if(app==null)
			return false;
		return app.trackerWebScreen!=null && app.trackerAppScreen!=null;
	}

	/**
	 * Only when adsDisabled is set, each non-null premium id replaces its normal id. initTrackers
	 * calls this right before creating new trackers.
	 */
	public static void applyPremiumTrackerIds(){
		if(adsDisabled){
			String strId=appTrackerIdPremium;
			if(strId!=null)
				appTrackerId=strId;
		}
		if(adsDisabled){
			String strId=webTrackerIdPremium;
			if(strId!=null)
				webTrackerId=strId;
		}
	}


    /**
     * Finds the banner anywhere below parentView by the tag "5000". A parent that is not a
     * ViewGroup throws and is ignored, as in resumeAd and destroyAd.
     */
    public static void pauseAd(View parentView){
        if(parentView==null)
            return;
        try {
            ViewGroup vg = (ViewGroup) parentView;
            PublisherAdView adView = (PublisherAdView) vg.findViewWithTag("5000");
            if (adView != null)
                adView.pause();
        }catch (Throwable t){}
    }
    public static void resumeAd(View parentView){
        if(parentView==null)
            return;
        try {
            ViewGroup vg = (ViewGroup) parentView;
            PublisherAdView adView = (PublisherAdView) vg.findViewWithTag("5000");
            if (adView != null)
                adView.resume();
        }catch (Throwable t){}
    }

    public static void toggleMobience(boolean start, BaseActivity act){
        try{
            if(start){
                MobienceSDK.setApiKey(instance.getString(R.string.mobience_api_key));
                if(!MobienceSDKSystem.isServiceRunning())
                    MobienceSDK.startService();
            }else{
                MobienceSDK.stopService();
            }
        }catch(Exception e){}
    }

	static String makeKey(String strBanName, int nWeekNo){
		return strBanName + nWeekNo;
	}

	static PublisherAdView findBannerAd(View parentView){
		return (PublisherAdView) parentView.findViewWithTag("5000");
	}

    /**
     * Puts one banner into adHolder and reuses it on later calls. The first call creates the view,
     * tags it "5000", picks the ad unit and sizes by strBanName, requests an ad, and keeps the
     * view GONE until onAdLoaded shows it and records the key. Later calls find that view by its
     * tag. If the key for this name and week is recorded as loaded, the view is shown at once;
     * otherwise a new listener and a new request replace the old ones.
     */
    @SuppressLint("NewApi, HardwareIds")
	public static void showBannerAd(ContextProvider cp, int nWeekNo, String strBanName, List list, Activity act, ViewGroup adHolder){
		try{
			adHolder.setVisibility(View.VISIBLE);

			// With ads off, the holder stays visible but empty.
			if(adsDisabled){
				adHolder.removeAllViews();
				return;
			}
			final PublisherAdView existingView=findBannerAd(adHolder);
			final String adKey=makeKey(strBanName, nWeekNo);

			if(existingView==null){
				final PublisherAdView adView = new PublisherAdView(cp.getContext());
                bannerAdViews.add(adView);
                adView.setTag("5000");
				adHolder.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				if(strBanName.equals("0441122924")) {
					setTopBannerSizes(adView);
					adView.setAdUnitId("YOUR_TOP_AD_UNIT_ID");
				}else if(strBanName.equals("3441155391")) {
					setTopBannerSizes(adView);
					adView.setAdUnitId("YOUR_BOTTOM_AD_UNIT_ID");
				}else {
					setMiddleBannerSizes(adView);
					adView.setAdUnitId("YOUR_MIDDLE_AD_UNIT_ID");
				}
				
				final PublisherAdRequest.Builder b = new PublisherAdRequest.Builder();
				
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						AppClass.makeAdVisible(adView);
                        adLoadedMap.put(adKey, true);
					}
				});
				
				adView.loadAd(b.build());
				
				adView.setVisibility(View.GONE);
				
				// The caller's list, when given, receives only newly created views; reused views
				// are not added again.
				if(list!=null)
					list.add(adView);
			}else{
				// The reference comparison works because autoboxing true yields Boolean.TRUE. A
				// missing key gives null and takes the reload path.
				if(adLoadedMap.get(adKey)==Boolean.TRUE)
					makeAdVisible(existingView);
				else {
                    final PublisherAdRequest.Builder b2 = new PublisherAdRequest.Builder();

                    existingView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            AppClass.makeAdVisible(existingView);
                            adLoadedMap.put(adKey, true);
                        }
                    });

                    existingView.loadAd(b2.build());

                    existingView.setVisibility(View.GONE);
                }
			}
		}catch(Throwable t){}

	}

    public static void setTopBannerSizes(PublisherAdView v){
        v.setAdSizes(AdSize.LARGE_BANNER, AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD);
    }
    public static void setMiddleBannerSizes(PublisherAdView v){
        v.setAdSizes(AdSize.MEDIUM_RECTANGLE, new AdSize(320,320), AdSize.LARGE_BANNER, AdSize.FULL_BANNER, AdSize.LEADERBOARD);
    }

    /**
     * Also shows the direct parent, so a holder hidden elsewhere does not keep a loaded ad out of
     * sight.
     */
    public static void makeAdVisible(View v){
        v.setVisibility(View.VISIBLE);

        if(v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).setVisibility(View.VISIBLE);
    }
	
	
	/**
	 * Besides destroying the banner, drops it from bannerAdViews so the static list no longer
	 * holds it.
	 */
	public static void destroyAd(View parentView){
        if(parentView==null)
            return;
        try {
            ViewGroup vg = (ViewGroup) parentView;
            PublisherAdView adView = (PublisherAdView) vg.findViewWithTag("5000");
            if (adView != null){
            	bannerAdViews.remove(adView);
                adView.destroy();
			}
        }catch (Throwable t){}
    }

	/**
	 * Thread base class. run registers the task in runningTasks, calls doWork unless the task was
	 * cancelled before starting, swallows any throwable from doWork, unregisters the task and then
	 * calls onFinished.
	 */
	static abstract class BackgroundTask extends Thread{
		boolean cancelled;
		int taskId;
		
		BackgroundTask(int nID){
			this.taskId=nID;
		}
		/**
		 * Only sets a flag; work already running stops only where doWork checks cancelled.
		 */
		void cancel(){
			this.cancelled=true;
		}
		
		protected abstract void doWork();
		protected void onFinished() {}
		
		@Override
		public final void run(){
			synchronized (runningTasks){
				runningTasks.add(this);
			}
			try {
				if (!cancelled)
					doWork();
			}catch (Throwable e){}
			// Removal happens before onFinished, so inside onFinished isTaskRunning already
			// reports false for this id, unless another task shares it.
			synchronized (runningTasks){
				runningTasks.remove(this);
			}

			onFinished();
		}
	}

	
	
	/**
	 * Any value other than 0, 1 or 2 leaves the current default night mode unchanged.
	 */
	private static void applyNightMode(){
		int nMode=nightMode;
		if (nMode == 0)
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
		else if (nMode == 1)
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		else if (nMode == 2)
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
	}
	
	public static void setNightMode(Context ctx, int nNewNightSettings){
		try {
			nightMode = nNewNightSettings;
			SharedPreferences prefs = ctx.getSharedPreferences("nm", Context.MODE_PRIVATE);
			// Persisted so that onCreate can restore and apply the same mode on the next start.
			prefs.edit().putInt("nm", nightMode).apply();

			applyNightMode();
		}catch(Exception e){}
	}
	
	/**
	 * Forced modes answer directly. For 0 or any other value, the answer comes from the night bits
	 * of the current configuration's uiMode.
	 */
	public static boolean isNightMode(){
		if(nightMode==1)
			return false;
		if(nightMode==2)
			return true;
		
	    return (instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	public static Database getDatabase(){
		return dataStore;
	}

	public static AppSettings getAppSettings(){
		return appState;
	}

	public static HashMap<String, Object> getGlobalMap(){
		return instance.globalMap;
	}

	public static boolean isDatabaseOpen(){
		SQLiteDatabase db=instance.m_dbConnection;
		return db!=null && db.isOpen();
	}

	/**
	 * TwoWeekProgram is not in hasFeature's always-on list, so 14 days require hasPremium to be
	 * true; otherwise the result is 7.
	 */
	public static int getProgramDays(){
		return instance.hasFeature(ExtraType.TwoWeekProgram) ? 14 : 7;
	}

	// Protocol-relative URLs get an explicit scheme
	public static String fixUrl(String strUrl){
		// The added scheme is http. Null passes through as null, and other strings are returned
		// unchanged.
		if(strUrl==null)
			return null;
		return strUrl.startsWith("//") ? "http:" + strUrl : strUrl;
	}

	/**
	 * Blocking: the download runs on the calling thread. On the main thread the platform's network
	 * check throws, the exception is swallowed, and the result is null.
	 */
	public static Bitmap loadBitmap(String strUrl, boolean useCache, boolean useStorage){
		String url=fixUrl(strUrl);
		Bitmap bmp=null;
		try{
			// Looks in memory first, then at the stored image when useStorage is set.
			if(useCache)
				bmp=instance.getCachedBitmap(url, useStorage);
			if(bmp!=null)
				return bmp;

			// Any failure while downloading or decoding ends in the catch and returns whatever bmp
			// holds, usually null.
			byte[] data=BitmapUtils.readStream(new URL(url).openStream(), 2000);
			bmp=BitmapUtils.decodeBitmap(data);
			if(bmp!=null && useCache)
				instance.cacheBitmap(url, bmp, data, useStorage);
		}catch(Throwable t){}
		return bmp;
	}

	/**
	 * Returns the memory copy when there is one. Otherwise, with useStorage, it decodes the stored
	 * bytes and puts the result in memory for next time.
	 */
	public Bitmap getCachedBitmap(String strUrl, boolean useStorage){
		try{
			String url=fixUrl(strUrl);
			synchronized (bitmapCache){
				Bitmap bmp=bitmapCache.get(url);
				if(bmp!=null)
					return bmp;
			}
			if(useStorage){
				byte[] data=dataStore.getCachedImage(url, 0L);
				if(data!=null){
					Bitmap bmp=BitmapUtils.decodeBitmap(data);
					synchronized (bitmapCache){
						bitmapCache.put(url, bmp);
						return bmp;
					}
				}
			}
		}catch(Throwable t){}
		return null;
	}

	/**
	 * The url is used as given, while getCachedBitmap looks up fixUrl(url), so callers pass an
	 * already fixed URL, as loadBitmap does. A null bitmap stores nothing.
	 */
	public void cacheBitmap(String url, Bitmap bmp, byte[] data, boolean useStorage){
		if(bmp==null)
			return;
		synchronized (bitmapCache){
			bitmapCache.put(url, bmp);
		}
		if(useStorage)
			dataStore.storeImage(url, data, null);
	}

	/**
	 * A stored timestamp above 0 means the image was saved to the store.
	 */
	public boolean isImageCached(String url){
		return dataStore.getImageTimestamp(fixUrl(url)) > 0L;
	}

	/**
	 * Looks only in the caches and never downloads; an unknown channel or a null logo ends in
	 * null.
	 */
	public Bitmap getChannelLogo(int nChannelId){
		try{
			return getCachedBitmap(dataStore.getChannel(nChannelId).logo, true);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public CallbackManager getCallbackManager(){
		if(m_FacebookCallbackManager==null)
			m_FacebookCallbackManager=CallbackManager.Factory.create();
		return m_FacebookCallbackManager;
	}
	
    
//Overridden methods
 
	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		// Installs the secondary dex files before onCreate runs, so classes in them can load
		// during startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate(){
		super.onCreate();

        MobienceSDK.setAppContext(this);
        // The application class also starts in the separate "mobience" process. There only the SDK
        // context above is set, and everything below is skipped.
        String strProcName=resolveProcessName();
        if(strProcName!=null && strProcName.toLowerCase().contains("mobience"))
            return;

		instance=this;

        initDatabase();
        initWeekdayNames();

        globalMap.clear();
        appState = new AppSettings(false, this);
		
		FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
			@Override
			public void onInitialized() {
				Log.i("TLM2", "Facebook initialized");
			}
		});
		AppEventsLogger.activateApp(this);
		
		try {
			// A missing preference gives 0, which follows the system night setting.
			SharedPreferences prefs = getSharedPreferences("nm", Context.MODE_PRIVATE);
			nightMode = prefs.getInt("nm", 0);
			applyNightMode();
		}catch (Exception e){}
		
        // The default time zone at startup; shutdown restores it as the default.
        tzDefault=TimeZone.getDefault();

        try {
            // Fabric is set up only once per process; the device id and the account email become
            // the crash report's user fields.
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
                Crashlytics.setUserIdentifier(BitmapUtils.getDeviceId(this));
                Crashlytics.setUserEmail(BitmapUtils.getAccountEmail(this));
            }
        }catch(Exception e){}

		Config.setAppInfo("Telemagazyn", "2.2.19 (74)");
		Config.setLoggingEnabled(false);
		
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setVersionName("2.2.19 (74)");

		createNotificationChannel();
	}

	/**
	 * notificationChannelID must match the channel that notifications are posted to. Creating a
	 * channel that already exists does not add a second one.
	 */
	private void createNotificationChannel() {
		// Notification channels exist only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.channel_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(notificationChannelID, name, importance);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if(notificationManager!=null)
				notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees only the memory cache; images saved in the store remain.
		bitmapCache.clear();
	}

	@Override
	public void onTerminate(){
		shutdown();

		super.onTerminate();
	}

	/**
	 * Order matters: alarms are rescheduled while the database is still open, and closeDatabase
	 * comes after. Billing, the default time zone, the loaders and the trackers are then released
	 * or reset.
	 */
	public void shutdown(){
		try{
			MobienceSDK.stopService();
		}catch(Exception e){}
		rescheduleAlarms(true);
		globalMap.clear();
		closeDatabase();
		try{
			bpBilling.release();
		}catch(Throwable t){}
		bpBilling=null;
		TimeZone zone=tzDefault;
		if(zone!=null)
			TimeZone.setDefault(zone);
		tzDefault=null;
		clearLoaders();
		analytics=null;
		trackerAppScreen=null;
		trackerWebScreen=null;
	}
	

//Private nondata methods
	public void initWeekdayNames() {
        // Runs once per process, because the guard checks DaysNameShort, which stays set after the
        // first call. dayNames index 6 is the slot weekdayIndex uses for Calendar.SUNDAY.
        if (DaysNameShort == null) {
            dayNames[0] = getString(R.string.den_po);
            dayNames[1] = getString(R.string.den_ut);
            dayNames[2] = getString(R.string.den_st);
            dayNames[3] = getString(R.string.den_ct);
            dayNames[4] = getString(R.string.den_pa);
            dayNames[5] = getString(R.string.den_so);
            dayNames[6] = getString(R.string.den_ne);

            DaysNameShort = getResources().getStringArray(R.array.DaysInWeek);
            //noinspection UnusedDeclaration
            String[] strShweekname = getResources().getStringArray(R.array.DaysInWeekUC);
            MonthsName = getResources().getStringArray(R.array.months);

        }
    }

    /**
     * The cmdline file holds the process name followed by NUL bytes, so the line read may carry
     * trailing NULs.
     */
    public String readProcessCmdline(){
        String processName=null;

        final File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
        try (final BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {

            final String line = bufferedReader.readLine();

            // An empty or unreadable file leaves null, and resolveProcessName then asks
            // ActivityManager.
            if(line != null){
                processName = line;
            }
        }catch(Exception e){
            processName = null;
        }
        return processName;
    }

	/**
	 * Prefers the name read from /proc and falls back to the running-process list.
	 */
	private String resolveProcessName(){
		String strProcName=readProcessCmdline();
		if(strProcName!=null)
			return strProcName;
		return findProcessName(this);
	}

    /**
     * Matches this process's pid against the running app processes. No match, a null list or any
     * exception gives null.
     */
    public static String findProcessName(Context ctx){
        try {
            final int pid = android.os.Process.myPid();

            final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

            final List<ActivityManager.RunningAppProcessInfo> recentTasks = activityManager.getRunningAppProcesses();

            if(recentTasks != null){
                Iterator<ActivityManager.RunningAppProcessInfo> ti = recentTasks.iterator();

                while(ti.hasNext()){
                    final ActivityManager.RunningAppProcessInfo task = ti.next();

                    if(task.pid == pid)
                        return task.processName;
                }
            }
        }catch(Exception e){
        }

        return null;
    }

    public String getProgramIdExtra(Intent intent){
        if(intent.hasExtra("tlm2.prog_id"))
            return intent.getStringExtra("tlm2.prog_id");
        return null;
    }

	public void handleShowProgramme(Intent intent, Context context){
		// Handles only the tlm2.SHOW_PROGRAMME action with a tlm2.prog_id extra. A programme
		// opened this way in the last 30 minutes is skipped entirely.
		if("tlm2.SHOW_PROGRAMME".equals(intent.getAction())){
			try{
				String strProgId=getProgramIdExtra(intent);
				if(strProgId!=null){
					if(!canOpenProgram(strProgId))
						return;

					// A widget launch is only tracked; any other launch removes the alarm stored
					// for this programme.
					if(intent.hasExtra("WIDGET_REFRESH_DATA"))
						trackEvent(getString(R.string.ga_widget));
					else
						dataStore.removeAlarm(strProgId, null);

					Emise emise=dataStore.getEmise(strProgId);
					// Without a stored Emise nothing opens, but the listed alarms are still
					// removed below.
					if(emise!=null){
						Intent intentDetail=new Intent(context, ActivityBroadcastPage.class);
						intentDetail.putExtra("ed", emise);
						context.startActivity(intentDetail);
						trackResourceSafe(R.string.ga_broadcast_open);
						markProgramOpened(strProgId);
					}

					// Each id in the comma-separated tlm2.ids2del extra has its alarm removed.
					// Without that extra, the exception is swallowed and nothing more happens.
					for(String strId : intent.getStringExtra("tlm2.ids2del").split(","))
						dataStore.removeAlarm(null, strId);
				}
			}catch(Exception e){}
		}
	}

	public void markProgramOpened(String strProgId){
		openedPrograms.put(strProgId, System.currentTimeMillis());
	}

	// A programme may be opened again only after 30 minutes
	public boolean canOpenProgram(String strProgId){
		// Example: a programme reopened 29 minutes later has a gap of 1740000 ms, below 1800000,
		// so the result is false. An id never opened gives true.
		Long lastOpened=openedPrograms.get(strProgId);
		return lastOpened==null || System.currentTimeMillis() - lastOpened >= 1800000L;
	}

//Database

	// Retries for up to 3 seconds while the database is locked
	private SQLiteDatabase openDatabase(AppDbHelper helper){
		// Only SQLiteException waits 500 ms before retrying, so a locked database is tried about
		// six times. Other throwables retry at once until the deadline.
		long deadline=System.currentTimeMillis()+3000L;
		while(System.currentTimeMillis()<deadline){
			try{
				m_dbConnection=helper.getWritableDatabase();
			}catch(Throwable t){
				if(t instanceof SQLiteException){
					try{
						Thread.sleep(500L);
					}catch(Exception e){}
				}
				continue;
			}
			break;
		}
		// The helper is given whatever connection the loop ended with.
		helper.attachDatabase(m_dbConnection);
		return m_dbConnection;
	}

	/**
	 * The Database object survives but has no connection until initDatabase sets a new one.
	 */
	private void closeDatabase(){
		try{
			if(m_hlpDatabase!=null)
				m_hlpDatabase.close();
		}catch(Exception e){}
		try{
			if(m_dbConnection!=null)
				m_dbConnection.close();
		}catch(Exception e){}
		m_dbConnection=null;
		m_hlpDatabase=null;
		Database db=dataStore;
		if(db!=null)
			db.setDatabase(null);
	}

	// Probes the open connection with a write; closes it when it is unusable
	public boolean checkDatabase(){
		// The probe writes a ("0","0") row into Storage. Any throwable, a closed connection or a
		// missing store closes everything and returns false.
		SQLiteDatabase db=m_dbConnection;
		if(db!=null && db.isOpen()){
			Database store=dataStore;
			if(store!=null){
				try{
					store.execSql("insert or replace into Storage values(?,?)", "0", "0");
					return true;
				}catch(Throwable t){}
			}
		}
		closeDatabase();
		return false;
	}

	/**
	 * Returns true only when it opened a new connection. It returns false when the current
	 * connection passed the probe or when opening threw. Synchronized so that two callers do not
	 * open two helpers.
	 */
	public synchronized boolean initDatabase(){
		try{
			if(!checkDatabase()){
				if(dataStore==null)
					dataStore=new Database();
				dataStore.setDatabase(openDatabase(m_hlpDatabase=new AppDbHelper(getApplicationContext())));
				return true;
			}
			return false;
		}catch(Exception e){
			return false;
		}
	}

	public void rescheduleAlarms(boolean clearFirst){
		try{
			List<Programme> list=dataStore.getAlarms(false);
			if(clearFirst)
				dataStore.clearAlarms(list);
			if(!list.isEmpty())
				new Alarm().scheduleAlarm(this, list);
		}catch(Exception e){}
	}

//Purchases

	public boolean hasFeature(ExtraType type){
		try{
			// These five extras are always granted; every other type needs hasPremium.
			if(type==ExtraType.ListMaking)
				return true;
			if(type==ExtraType.OfflineDownload)
				return true;
			if(type==ExtraType.Sync)
				return true;
			if(type==ExtraType.HityDniaWeek)
				return true;
			if(type==ExtraType.AllChannels)
				return true;
			return hasPremium();
		}catch(Throwable t){
			return false;
		}
	}

	public boolean hasPremium(){
		try{
			// Product ids are read by ExtraType ordinal, so the ExtraFeaturesPIds array must
			// follow the enum order.
			String[] productIds=getResources().getStringArray(R.array.ExtraFeaturesPIds);
			for(String strId : bpBilling.listOwnedSubscriptions()){
				if(productIds[ExtraType.PremiumMonth.ordinal()].equals(strId))
					return true;
				if(productIds[ExtraType.PremiumYear.ordinal()].equals(strId))
					return true;
			}
			// Without a monthly or yearly premium subscription, any owned product or subscription
			// still counts. A null billing processor throws and gives false.
			return hasAnyPurchase();
		}catch(Throwable t){
			return false;
		}
	}

	public boolean hasAnyPurchase(){
		try{
			if(bpBilling.listOwnedProducts().size()>0)
				return true;
			if(bpBilling.listOwnedSubscriptions().size()>0)
				return true;
		}catch(Throwable t){}
		return false;
	}

//Tracking

	public void initTrackers(boolean premium){
		try{
			if(analytics==null)
				analytics=GoogleAnalytics.getInstance(this);
			// Trackers are rebuilt on first use, when premium differs from the flag they were
			// built for, or when either tracker is missing. Their ids come from adsDisabled
			// through applyPremiumTrackerIds; premium only decides whether to rebuild.
			if(trackersPremium==null || premium!=trackersPremium.booleanValue() || trackerWebScreen==null || trackerAppScreen==null){
				applyPremiumTrackerIds();
				trackerAppScreen=null;
				trackerWebScreen=null;
				trackerWebScreen=analytics.newTracker(webTrackerId);
				trackerWebScreen.T(true);
				trackerAppScreen=analytics.newTracker(appTrackerId);
				trackerAppScreen.T(true);
				trackersPremium=premium;
			}
		}catch(Exception e){}
	}

//Ads

	public PublisherAdView getLoadedBannerAd(){
		// The banner is returned only after its ad has reported loaded; a banner still loading
		// counts as none.
		if(banLoaded)
			return bannerAd;
		return null;
	}

	public boolean isBannerAdLoaded(){
		return getLoadedBannerAd()!=null;
	}

	/**
	 * Detaches the banner from its parent before destroying it. With no banner, the exception is
	 * swallowed and the fields are still reset.
	 */
	public void releaseBannerAd(boolean reload){
		try{
			if(bannerAd.getParent()!=null)
				((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
			bannerAd.pause();
			bannerAd.destroy();
		}catch(Exception e){}
		bannerAd=null;
		banLoaded=false;
		if(reload)
			loadBannerAd();
	}

	public void loadBannerAd(){
		// A loaded banner is kept, and with ads off nothing is created. A banner still loading is
		// released and requested anew.
		if(banLoaded && bannerAd!=null)
			return;
		if(!adsDisabled){
			if(!banLoaded && bannerAd!=null)
				releaseBannerAd(false);
			banLoaded=false;
			bannerAd=new PublisherAdView(this);
			bannerAd.setAdSizes(new AdSize(320,320), new AdSize(640,640), AdSize.MEDIUM_RECTANGLE);
			bannerAd.setAdUnitId("YOUR_GALLERY_AD_UNIT_ID");
			PublisherAdRequest.Builder b=new PublisherAdRequest.Builder();
			bannerAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					AppClass.this.banLoaded=true;
				}
			});
			bannerAd.loadAd(b.build());
		}
	}

	public void pauseBannerAd(){
		try{
			if(bannerAd!=null)
				bannerAd.pause();
		}catch(Exception e){}
	}

	public void resumeBannerAd(){
		try{
			if(bannerAd!=null)
				bannerAd.resume();
		}catch(Exception e){}
	}

	/**
	 * At most one interstitial exists. The listener clears overlayAd when the ad closes or fails
	 * to load, so the next call builds a fresh one.
	 */
	void loadOverlayAd(){
		if(adsDisabled)
			return;
		if(overlayAd!=null)
			return;
		try{
			overlayAd=new PublisherInterstitialAd(this);
			overlayAd.setAdUnitId("YOUR_OVERLAY_AD_UNIT_ID");
			PublisherAdRequest.Builder b=new PublisherAdRequest.Builder();
			overlayAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					AppClass.overlayAd=null;
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					AppClass.overlayAd=null;
				}

				@Override
				public void onAdLoaded() {}
			});
			overlayAd.loadAd(b.build());
		}catch(Exception e){}
	}

//Sharing

	public void shareBroadcast(Emise emise, BroadcastDetail detail, int nShareType, Activity activity){
		try{
			Channel channel=getDatabase().getChannel(emise.channelId);
			ShareHelper helper=new ShareHelper();
			// Types 0, 1 and 3 go through ShareHelper, type 2 through Google+ sharing and type 4
			// to the Messenger app, with a toast if it is missing. Other values share nothing but
			// are still tracked.
			if(nShareType==0)
				helper.shareFull(detail, channel, emise, activity);
			else if(nShareType==1)
				helper.shareShort(detail, channel, activity);
			else if(nShareType==3)
				helper.shareAlternative(detail, channel, emise, activity);
			else if(nShareType==2){
				String strUrl=dataStore.getShareUrl(detail);
				PlusShare.Builder builder=new PlusShare.Builder(this);
				builder.setType("text/plain");
				builder.setText(dataStore.getShareText(detail, activity));
				builder.setContentUrl(Uri.parse(strUrl));
				activity.startActivityForResult(builder.getIntent(), 0);
			}else if(nShareType==4){
				Intent intent=new Intent();
				intent.setAction("android.intent.action.SEND");
				intent.putExtra("android.intent.extra.TEXT", helper.buildShareText(detail, channel, emise, activity));
				intent.setType("text/plain");
				intent.setPackage("com.facebook.orca");
				try{
					activity.startActivity(intent);
				}catch(ActivityNotFoundException e){
					((BaseActivity) activity).showToast("Please Install Facebook Messenger");
				}
			}
			trackResourceSafe(R.string.ga_broadcast_share);
		}catch(Throwable t){}
	}

//Images

	public void registerLoader(ImageRequest ie){
		synchronized (activeLoaders){
			activeLoaders.add(ie);
		}
	}
	public void unregisterLoader(ImageRequest ie){
		synchronized (activeLoaders){
			activeLoaders.remove(ie);
		}
	}
	/**
	 * Allows a new loader while fewer than 3 are registered.
	 */
	public boolean canStartLoader(){
		synchronized (activeLoaders){
			return activeLoaders.size()<3;
		}
	}
	/**
	 * Both lists are cleared under the activeLoaders lock, the same lock that guards
	 * pendingLoaders elsewhere in this class.
	 */
	public void clearLoaders(){
		synchronized (activeLoaders){
			activeLoaders.clear();
			pendingLoaders.clear();
		}
	}

	public void loadImage(int nMode, ImageView view, String strUrl, int nDefaultRes){
		loadImageFull(nMode, view, strUrl, nDefaultRes, true, null, false);
	}

	public void loadImageFull(int nMode, ImageView view, String strUrl, int nDefaultRes, boolean setTag, View progressView, boolean option){
		String url=fixUrl(strUrl);
		ImageRequest request=new ImageRequest(view, nDefaultRes, progressView);
		// With setTag, the view's tag holds the fixed URL and the request is marked as tagged.
		if(setTag){
			view.setTag(url);
			request.tagged=true;
		}
		request.mode=nMode;
		request.option=option;
		request.load(url);
	}

	public void loadImageDefault(ImageView view, String strUrl, int nDefaultRes){
		loadImageFull(0, view, strUrl, nDefaultRes, true, null, false);
	}

	/**
	 * Takes the URL from the store by programme id and loads it without setting mode or option and
	 * without tagging the view.
	 */
	public void loadProgrammeImage(ImageView view, String strId, int nDefaultRes){
		String url=dataStore.getImageUrl(strId);
		new ImageRequest(view, nDefaultRes, null).load(url);
	}

//Day names

    public String getDayNameForTime(long timestamp){
        Calendar calDate=Calendar.getInstance(BaseActivity.defaultTimeZone);
        calDate.setTimeInMillis(timestamp);
        // day is DAY_OF_WEEK minus 1, so day%7+1 gives DAY_OF_WEEK back. Example: a Sunday gives
        // day 0, index 1, weekdayIndex value 6, and so dayNames[6].
        int day =(calDate.get(Calendar.DAY_OF_WEEK)-1);
        return dayNames[weekdayIndex[day%7+1]];
    }
    public String getShortDayNameForTime(long timestamp){
        Calendar calDate=Calendar.getInstance(BaseActivity.defaultTimeZone);
        calDate.setTimeInMillis(timestamp);
        int day =(calDate.get(Calendar.DAY_OF_WEEK)-1);
        return DaysNameShort[weekdayIndex[day%7+1]];
    }
	public String getDayName(int nDayNumber) {

		final Calendar calDate=Calendar.getInstance(BaseActivity.defaultTimeZone);
        // Counts nDayNumber days on from today's weekday. Example: on a Friday (DAY_OF_WEEK 6)
        // with 3, (6-1+3)%7+1 = 2, and weekdayIndex[2] = 0 gives the Monday name.
        int nIndex=(calDate.get(Calendar.DAY_OF_WEEK)-1+nDayNumber)%7+1;
        return dayNames[weekdayIndex[nIndex]];
	}
    public String getShortDayName(int nDayNumber){
        final Calendar calDate=Calendar.getInstance(BaseActivity.defaultTimeZone);
        int nIndex=(calDate.get(Calendar.DAY_OF_WEEK)-1+nDayNumber)%7+1;
        return DaysNameShort[weekdayIndex[nIndex]];
    }

    //In: calendar object and number of days from today
    //Out: Formated date with day and name of month
	@SuppressLint("DefaultLocale")
	public String formatDayDate(int nDayNumber, Calendar glCalendar){

		// A calendar passed in is reset to now and then moved, so the caller's calendar changes
		// too.
		if(glCalendar == null)
			glCalendar = Calendar.getInstance(BaseActivity.defaultTimeZone);

		glCalendar.setTimeInMillis(System.currentTimeMillis());
        glCalendar.add(Calendar.DAY_OF_YEAR, nDayNumber);

		int nDisMonth = glCalendar.get(Calendar.MONTH);
		String strMonthName = MonthsName[nDisMonth];
		
		int nDay = glCalendar.get(Calendar.DAY_OF_MONTH);
		
		// Example: 5 days after the 28th of a 31-day month gives "02" and the next month's name
		// from MonthsName, which Calendar.MONTH indexes from 0.
		return String.format("%02d %s", nDay, strMonthName);
    }

	/**
	 * 0 gives den_dnes, 1 gives den_jutro, 2 to 6 give the short weekday name, and values above 6
	 * give the day and month from formatDayDate.
	 */
	public String getDisplayDayName(int nDayNumber, Calendar glCalendar){
		if(nDayNumber>6)
			return formatDayDate(nDayNumber, glCalendar);
		
		if(nDayNumber==0)
			return getString(R.string.den_dnes);
		else if(nDayNumber==1)
			return getString(R.string.den_jutro);
		else{
            return getShortDayName(nDayNumber);
        }
	}

	/**
	 * Matches getDisplayDayName for 0 and 1, but any other value gets the full weekday name and
	 * never the date form.
	 */
	public String getRelativeDayName(int nDay){
		if(nDay==0)
			return getString(R.string.den_dnes);
		if(nDay==1)
			return getString(R.string.den_jutro);
		return getDayName(nDay);
	}

}//End of main class
