// Stand-in for Google Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
package com.google.android.gms.common;

import android.content.Context;

/**
 * There are no Play services behind these stand-ins, so callers fall back to their plain
 * framework implementations.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
