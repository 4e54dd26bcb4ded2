// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Keeps the user identity that crash reports would carry, and logs it.
 */
public class Crashlytics extends Kit {
    private static String userIdentifier;
    private static String userEmail;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i("Crashlytics", "user id " + userIdentifier);
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
        Log.i("Crashlytics", "user email " + userEmail);
    }
}
