package pl.belnozo.mobience.sdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import pl.belnozo.mobience.sdk.datacollectors.DataCollectorsManager;
import pl.belnozo.mobience.sdk.email.EmailManagement;
import pl.belnozo.mobience.sdk.geolocation.Geolocation;
import pl.belnozo.mobience.sdk.geolocation.ILocationListener;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.remoteconfig.RemoteConfigManager;
import pl.belnozo.mobience.sdk.shared.MobienceShared;
import pl.belnozo.mobience.sdk.user.UserManagement;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * Runs the SDK in the background, shows an ongoing notification in the default monitor state, and
 * schedules itself to restart.
 */
public final class PartnerService extends Service {

    private static final String mChanelID = "Mobience_chanel";
    private static final String mChanelName =  "Mobience chanel";
    private static boolean sIsRunning = false;
    private static final String LOG_TAG = "PartnerService";
    private static NotificationManager mNotifyMgr;
    /**
     * A value of 0 means no notification is shown, so the first start command posts one.
     */
    private static int notificationId = 0;

    private PackageChangesReceiver mPackageChangeReceiver;
    private NotificationChangeReceiver mNotificationChangeReceiver;
    private Geolocation mGeolocation;

    private Object mLockObj = new Object();

    /**
     * Builds the ongoing notification that opens the app's launch activity.
     */
    private static Notification createNotification(String description) {
        Context context = MobienceSDKSystem.getAppContext();

        PackageManager pm = context.getPackageManager();
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        int flags = 0;
        // Clearing the task makes a tap on the notification open the launch activity as the root
        // of a fresh task.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        } else {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        }

        // Throws if the app has no launch activity, because getLaunchIntentForPackage then returns
        // null.
        notificationIntent.setFlags(flags);
        PendingIntent mainActivityIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int notificationIcon = context.getApplicationInfo().icon;

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        final String title = applicationInfo != null ? (String)pm.getApplicationLabel(applicationInfo) : "(unknown)";

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a notification must name a channel. createNotifyManager() creates that
            // channel.
            notification = new NotificationCompat.Builder(context, mChanelID)
                        .setContentTitle(title)
                        .setContentText(description)
                        .setSmallIcon(notificationIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                        .setContentIntent(mainActivityIntent)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .build();
        } else {
            notification = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(description)
                        .setSmallIcon(notificationIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon))
                        .setContentIntent(mainActivityIntent)
                        .setOngoing(true)
                        .build();

        }

        return notification;
    }

    private static void createNotifyManager() {
        mNotifyMgr = (NotificationManager) MobienceSDKSystem.getAppContext().getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mChanelName;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(mChanelID, name, importance);
            mNotifyMgr.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels the SDK's own notification, the one with this id, and then resets the id to 0 so
     * that showNotification() can post again.
     */
    private void hideNotification() {
        Logger.info(LOG_TAG, "PartnerService hideNotification " + notificationId);

        boolean canHideNotification = false;
        synchronized (mLockObj) {
            if(notificationId != 0) {
                canHideNotification = true;
            }
        }

        if(canHideNotification) {
            Logger.info(LOG_TAG, "PartnerService cancel");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The shown notification is the foreground one, which only stopForeground removes.
            stopForeground(true);
            manager.cancel(notificationId);

            synchronized (mLockObj) {
                notificationId = 0;
            }
        }
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    /**
     * Does nothing while a notification is already shown, so repeated start commands do not post
     * duplicates.
     */
    private void showNotification(String text) {
        boolean showNotification = false;
        synchronized (mLockObj) {
            if(notificationId == 0) {
                showNotification = true;
            }
        }

        if(showNotification) {
            // The channel that the notification names must exist before it is posted.
            if(mNotifyMgr == null) {
                createNotifyManager();
            }
            final Notification notification = createNotification(text);

            synchronized (mLockObj) {
                // The mask keeps 28 bits, so the id is always non-negative. It is 0 only when the
                // low 28 bits of the time are all 0.
                notificationId = (int) (System.currentTimeMillis() & 0xfffffff);
                // Posted as the foreground notification, which a service started with
                // startForegroundService() must show.
                startForeground(notificationId, notification);

                Logger.info(LOG_TAG, "PartnerService showNotification " + notificationId);
            }
        }
    }

    public static void startService() {
        if(MobienceSDKSystem.isPartnerRunning()) {
            return;
        }

        // Set the flag so that if the device restarts, we need to restart the service.
        MobienceSDKReceiver.setStartAppOnBoot(true);
        Context context = AppContext.getAppContext();

        SdkSettings.setServiceStarted(false);
        SdkSettings.setCollecting(false);
        Intent intent = new Intent(context, PartnerService.class);
        // Starting as a foreground service is used only where it is needed: in the default state
        // on API 26 and later.
        if(SdkSettings.getMonitorState() == MobienceSDKSystem.MONITOR_STATE.DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService() {
        Logger.info("MobienceSDK", "Stop Partner service!");
        MobienceSDKReceiver.setStartAppOnBoot(false);
        final Context context = AppContext.getAppContext();
        // Cancel alarm for partner service start
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent startIntent = new Intent(context, PartnerService.class);
        // Builds the same PendingIntent as onCreate() and onDestroy() (same class, request code
        // 0), so cancel() matches their alarms.
        final PendingIntent startPending = PendingIntent.getService(context, 0, startIntent, 0);
        alarmManager.cancel(startPending);
        // Stop partner service itself.
        context.stopService(new Intent(context, PartnerService.class));
    }

    /**
     * Update the notification text.
     */
    public static void updateNotification(String text) {
        SdkSettings.setNotificationText(text);
        if (SdkSettings.getMonitorState() == MobienceSDKSystem.MONITOR_STATE.DEFAULT) {

            Notification notification = createNotification(text);

            // May run before the service was ever created, so the channel is made here on demand.
            if(mNotifyMgr == null) {
                createNotifyManager();
            }
            // Only a shown notification is updated; a hidden one (id 0) takes the stored text when
            // showNotification() posts it again.
            if (notificationId != 0) {
                mNotifyMgr.notify(notificationId, notification);
            }
        }
    }

    @Override public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override public final void onCreate() {
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public final void uncaughtException(Thread thread, Throwable e) {
                ErrorLogger.logException(LOG_TAG, "UNCAUGHT EXCEPTION: ", e);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            }
        };
        // Replaces the handler for the whole process, not just this service. Uncaught exceptions
        // are logged, then handed to the handler that was there before (which ends the process).
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        // When the monitor service is already running, this service skips all setup, including
        // receivers and alarms.
        if (MonitorService.isRunning()) {
            return ;
        }

        SdkSettings.setCollecting(false);

        Logger.info(LOG_TAG, "PartnerService.onCreate()");

        SdkSettings.setServiceStarted(false);

        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Inexact repeating lets the system batch the alarm.
        // ELAPSED_REALTIME does not wake the device.
        long alarmInterval = AlarmManager.INTERVAL_HOUR; // Alarm to restart the service every hour.
        long triggerTime = SystemClock.elapsedRealtime() + alarmInterval;

        final Intent startIntent = new Intent(this, PartnerService.class);
        PendingIntent startPending = PendingIntent.getService(this, 0, startIntent, 0);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime, alarmInterval, startPending);

        // The user is created on the server once, after the config (with the partner id) has loaded
        // or failed to.
        final Runnable createUser = new Runnable() {
            @Override
            public void run() {
                if (!ErrorLogger.isUserCreated()) {
                    UserManagement.createNewUser(null);
                }
            }
        };
        // Creates the singleton first so that the stored-config check and the forced load act on
        // an existing instance.
        RemoteConfigManager.getSingleton();
        if(!RemoteConfigManager.isStoredConfig()) {
            RemoteConfigManager.getSingleton().forceLoadRemoteConfig(createUser);
        } else {
            createUser.run();
        }

        if(!SdkSettings.isSdkDisabled()) {
            mPackageChangeReceiver = new PackageChangesReceiver();
            mPackageChangeReceiver.start();

            mNotificationChangeReceiver = new NotificationChangeReceiver();
            mNotificationChangeReceiver.register();

            mGeolocation = new Geolocation(AppContext.getAppContext());
            mGeolocation.registerLocationListener(new ILocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    DataCollectorsManager.getSingleton().addLocationHit(location);
                }
            });
            mGeolocation.startLocation();
        }

        sIsRunning = true;
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(LOG_TAG, "PartnerService.onStartCommand()");
        Logger.info(LOG_TAG, "Monitor state is " + SdkSettings.getMonitorState());

        if(SdkSettings.getMonitorState() == MobienceSDKSystem.MONITOR_STATE.DEFAULT) {
            showNotification(SdkSettings.getNotificationText());
        }

        MobienceSDKSystem.bindService();

        // Sticky, so the system recreates the service after killing it.
        return Service.START_STICKY;
    }

    @Override public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        if(SdkSettings.getMonitorState() == MobienceSDKSystem.MONITOR_STATE.DEFAULT) {
            hideNotification();
        }
    }

    @Override public final void onDestroy() {
        Logger.info(LOG_TAG, "PartnerService.onDestroy()");
        sIsRunning = false;

        if(SdkSettings.getMonitorState() == MobienceSDKSystem.MONITOR_STATE.DEFAULT) {
            hideNotification();
        }

        if(!SdkSettings.isSdkDisabled()) {
            RemoteConfigManager.dispose();
            EmailManagement.dispose();
            HitCollectorManager.dispose();
            DataCollectorsManager.dispose();
            MobienceShared.dispose();
            // Schedules a one-shot wakeup start 30000 ms (30 s) later, unless the monitor service
            // took over or restarts are disabled.
            if (!MonitorService.isRunning() && !SdkSettings.isRestartDisabled()) {
                // Start(resurrect) the partner service in 30 seconds if afterwards monitor service is not running.
                final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                final Intent startIntent = new Intent(this, PartnerService.class);
                final PendingIntent startPending = PendingIntent.getService(this, 0, startIntent, 0);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, startPending);
            }
        }

        if(mPackageChangeReceiver != null) {
            mPackageChangeReceiver.stop();
        }

        if(mGeolocation != null) {
            mGeolocation.stopLocation();
        }

        if(mNotificationChangeReceiver != null) {
            // Unregistered directly, unlike the package receiver, which unregisters itself through
            // stop().
            AppContext.getAppContext().unregisterReceiver(mNotificationChangeReceiver);
        }
    }

    @Override public final void onLowMemory() {
        Logger.error(LOG_TAG, "onLowMemory()");
    }

    @Override public final void onTrimMemory(int level) {
        Logger.debug(LOG_TAG, "onTrimMemory("+level+")");

        System.gc();
    }
}
