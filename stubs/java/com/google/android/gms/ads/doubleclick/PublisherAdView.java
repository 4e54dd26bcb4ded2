// Stand-in for Google Play services' banner view (com.google.android.gms.ads.doubleclick.PublisherAdView).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

/**
 * A plain placeholder banner. loadAd "loads" it on the main looper: the placeholder text and the
 * height of the first requested size are applied and the listener's onAdLoaded() is called. While
 * paused a finished load is held back until resume(); after destroy() nothing more happens.
 */
public class PublisherAdView extends TextView {
    private static final String TAG = "PublisherAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener listener;
    private boolean paused;
    private boolean destroyed;
    private boolean loadPending;

    public PublisherAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (destroyed)
            return;
        Log.i(TAG, "loadAd unit=" + adUnitId + " sizes=" + Arrays.toString(adSizes));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadPending = true;
                deliverLoad();
            }
        });
    }

    private void deliverLoad() {
        if (destroyed || paused || !loadPending)
            return;
        loadPending = false;
        setText("Reklama");
        setBackgroundColor(Color.LTGRAY);
        if (adSizes.length > 0)
            setMinHeight(Math.round(adSizes[0].getHeight() * getResources().getDisplayMetrics().density));
        if (listener != null)
            listener.onAdLoaded();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        deliverLoad();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
