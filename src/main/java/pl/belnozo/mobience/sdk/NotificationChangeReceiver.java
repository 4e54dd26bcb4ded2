package pl.belnozo.mobience.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Puts a new text into the PartnerService's ongoing notification when the SDK is told to.
 */
public class NotificationChangeReceiver extends BroadcastReceiver {

    public static final String INTENT_FILTER_NOTIFICATION_CHANGE = "pl.belnozo.mobience.sdk.notificationchange";
    public static final String EXTRAS_NOTIFICATION_TEXT = "pl.belnozo.mobience.notificationtext";

    public void register() {
        // Registered at run time, so it hears the action only while this process runs.
        AppContext.getAppContext().registerReceiver(this, new IntentFilter(INTENT_FILTER_NOTIFICATION_CHANGE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; a missing text extra is passed on as null.
        if (INTENT_FILTER_NOTIFICATION_CHANGE.equals(intent.getAction())) {
            PartnerService.updateNotification(intent.getStringExtra(EXTRAS_NOTIFICATION_TEXT));
        }
    }
}
