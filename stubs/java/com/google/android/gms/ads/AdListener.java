// Stand-in for Google Play services' ad listener (com.google.android.gms.ads.AdListener).
package com.google.android.gms.ads;

/**
 * Hooks the stand-in ads call on the main looper: onAdLoaded() when an ad has loaded, onAdClosed()
 * when an interstitial has been closed, onAdFailedToLoad(int) when a request fails.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
