// Stand-in for Google Play services' ad listener (com.google.android.gms.ads.AdListener).
package com.google.android.gms.ads;

/**
 * Hooks the stand-in ads call on the main looper: f() when an ad has loaded, c() when an
 * interstitial has been closed, onAdFailedToLoad(int) when a request fails.
 */
public abstract class AdListener {

    public void f() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
