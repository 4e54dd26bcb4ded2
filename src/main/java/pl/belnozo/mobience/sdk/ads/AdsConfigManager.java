package pl.belnozo.mobience.sdk.ads;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

/**
 * Ad keywords: the remote config ("ads": {"keywords": {"freq": s, "url": ...}}) says where to load
 * them from and how often; the loaded keywords are kept in the preference "ads_keywords".
 */
public final class AdsConfigManager {

    private static final String LOG_TAG = "AdsConfigManager";
    private static AdsConfigManager sInstance;

    /** Seconds between keyword loads. */
    public int frequency;
    /**
     * Read by the timer thread without a lock; reset() sets it to null, which makes the next run
     * skip.
     */
    public String url;
    public final KeywordScheduler scheduler = new KeywordScheduler();

    private AdsConfigManager() {
    }

    public static boolean isEnabled() {
        return !SdkSettings.isSdkDisabled();
    }

    public static AdsConfigManager getInstance() {
        synchronized (AdsConfigManager.class) {
            if (sInstance == null) {
                sInstance = new AdsConfigManager();
            }
            return sInstance;
        }
    }

    public void reset() {
        frequency = 0;
        url = null;
        // An interval of 0 cancels the timer and starts none.
        scheduler.setInterval(0);
    }

    /**
     * Loads the keywords from {@link #url} every interval; the first load comes one interval
     * after the interval is set.
     */
    public final class KeywordScheduler {

        private Timer mTimer;

        public synchronized void setInterval(long intervalMs) {
            // Each call cancels the previous timer, so at most one load schedule runs.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (intervalMs <= 0) {
                return;
            }
            // A daemon thread, so the timer does not keep the process alive.
            mTimer = new Timer("MobienceAdKeywords", true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Read once into a local, so a reset between the check and the load cannot
                    // pass null.
                    String from = url;
                    if (from == null) {
                        return;
                    }
                    try {
                        AppContext.getAppSafePreferences().putString("ads_keywords", ConnectionHelper.get(from).trim());
                    } catch (IOException e) {
                        Logger.warnException(LOG_TAG, "Keywords not loaded", e);
                    }
                }
            }, intervalMs, intervalMs);
        }
    }
}
