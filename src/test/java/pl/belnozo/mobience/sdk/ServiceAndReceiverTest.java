package pl.belnozo.mobience.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cz.galrirex.telemagazyn.AppClass;
import cz.galrirex.telemagazyn.MainActivity;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MobienceSDK.setAppContext(app);
    }

    /** What the system would list as running (Robolectric does not track started services). */
    private void running(Class<?>... services) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartsAndStopsPartnerService() throws InterruptedException {
        running();
        assertFalse(MobienceSDKSystem.isServiceRunning());

        AppClass.toggleMobience(true, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PartnerService.class.getName(), started.getComponent().getClassName());

        // The system runs it, with this app's MonitorService up to answer the binding
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MonitorService.class), monitor.get().onBind(null));
        running(PartnerService.class, MonitorService.class);
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        ServiceController<PartnerService> partner = Robolectric.buildService(PartnerService.class, started).create().startCommand(0, 1);
        idle();
        assertTrue(MobienceSDKSystem.isServiceRunning());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertSame(notification, shadowOf(partner.get()).getLastForegroundNotification());
        Thread failing = new Thread(() -> { throw new IllegalStateException("worker"); });
        failing.start();
        failing.join();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("worker", handedOn[0].getMessage()); // the process's own handler still gets it
        assertEquals(Collections.singletonList(app.getPackageName()), SdkSettings.getPackageList());

        Notification reminder = new Notification();
        nm.notify(77, reminder); // one of the app's own, which stays

        AppClass.toggleMobience(false, null);
        idle();
        assertEquals(PartnerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        running();
        partner.destroy();
        monitor.destroy();
        assertFalse(MobienceSDKSystem.isServiceRunning());
        assertEquals(Collections.singletonList(reminder), shadowOf(nm).getAllNotifications());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootStartsServiceUnlessStopped() {
        SdkSettings.setServiceStopped(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        SdkSettings.setServiceStopped(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(PartnerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newInstanceStoresClientAndServiceStopHandsItsDataOn() throws Exception {
        SdkTestSupport.pointAt(SdkTestSupport.freePort());
        Robolectric.buildActivity(MainActivity.class).setup(); // the app's start hands over its key
        String own = app.getPackageName();
        SdkSettings.savePackageList(new ArrayList<>(Collections.singletonList(own)));
        String clients = "[{\"package\":\"" + own + "\",\"want\":[5,22],\"collect\":[22]},"
                + "{\"package\":\"other.app\",\"want\":[5],\"collect\":[5]}]";
        app.sendBroadcast(new Intent(MobienceSDKReceiver.INTENT_FILTER_RECEIVER)
                .putExtra(MobienceSDKReceiver.EXTRAS_PACKAGE, "other.app")
                .putExtra(MobienceSDKReceiver.EXTRAS_MONITOR, clients));
        idle();
        assertEquals(Arrays.asList(own, "other.app"), SdkSettings.getPackageList());
        assertEquals(2, SdkSettings.getClients().size());

        app.sendBroadcast(new Intent(MobienceSDKReceiver.INTENT_FILTER_SERVICE_STOP)
                .putExtra(MobienceSDKReceiver.EXTRAS_PACKAGE, "other.app"));
        idle();
        assertEquals(Collections.singletonList(own), SdkSettings.getPackageList());
        assertEquals(1, SdkSettings.getClients().size());
        assertTrue(SdkSettings.getClients().get(0).getDatasToCollect().contains(5));
        assertTrue(SdkSettings.getDataCollectors().contains(5));
    }
}
