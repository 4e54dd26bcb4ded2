// Stand-in for the Gemius SDK's audience event (com.gemius.sdk.audience.AudienceEvent).
package com.gemius.sdk.audience;

import android.content.Context;
import android.util.Log;

import com.gemius.sdk.Config;

/**
 * sendEvent logs the event with the app info from Config; with Config's logging on, also where it
 * came from.
 */
public class AudienceEvent extends BaseEvent {
    private static final String TAG = "GemiusAudience";

    private final String source;

    public AudienceEvent(Context context) {
        source = context.getClass().getName();
    }

    public void sendEvent() {
        Log.i(TAG, "sent " + getEventType() + " " + extraParameters + " app=" + Config.getAppInfo());
        if (Config.isLoggingEnabled())
            Log.d(TAG, "event created by " + source);
    }
}
