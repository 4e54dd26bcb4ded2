package pl.belnozo.mobience.sdk.hitemitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sends the queued hits once the network is back.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The change is handled before the flush; both run on every connectivity broadcast, not
        // only when the network returns.
        RealtimeHitEmitterGemiusManager.handleConnectivityChange();
        RealtimeHitEmitterGemiusManager.flushPendingHits();
    }
}
