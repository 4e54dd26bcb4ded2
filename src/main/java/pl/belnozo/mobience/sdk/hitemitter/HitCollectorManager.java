package pl.belnozo.mobience.sdk.hitemitter;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * Gathers the hits and hands them to the realtime emitter, which sends them to the endpoints
 * that the remote config names ("hitCollector": {"realtimeGemius": "url[,url...]"}, each URL with
 * a query string, a path being relative to the SDK's server).
 */
public final class HitCollectorManager {

    private static final String LOG_TAG = "HitCollectorManager";
    private static HitCollectorManager sInstance;

    /** The endpoint URLs, comma separated; empty until a config names them. */
    public String realtimeGemiusConfig;

    /**
     * Hits wait here until flush hands them on; every access locks on the set itself.
     */
    private final Set<Hit> mHits = new HashSet<Hit>();

    private HitCollectorManager() {
        // Restored so that a new process can send hits before the config has been loaded again.
        realtimeGemiusConfig = AppContext.getAppSafePreferences().getString("hit_realtime_urls", "");
    }

    public static HitCollectorManager getInstance() {
        // After dispose, the next call makes a new instance, which reloads the endpoints from
        // preferences and starts with no hits.
        synchronized (HitCollectorManager.class) {
            if (sInstance == null) {
                sInstance = new HitCollectorManager();
            }
            return sInstance;
        }
    }

    public static void dispose() {
        synchronized (HitCollectorManager.class) {
            sInstance = null;
        }
    }

    public void configure(Map<String, Object> config) {
        // Anything but a string, including a missing key or a null config, clears the endpoints,
        // so hits are held back.
        Object urls = config != null ? config.get("realtimeGemius") : null;
        realtimeGemiusConfig = urls instanceof String ? (String) urls : "";
        AppContext.getAppSafePreferences().putString("hit_realtime_urls", realtimeGemiusConfig);
        Logger.debug(LOG_TAG, "realtime endpoints: " + realtimeGemiusConfig);
        if (!TextUtils.isEmpty(realtimeGemiusConfig)) {
            // Also brings back the hits that an earlier run could not send
            RealtimeHitEmitterGemiusManager.getInstance();
            flush();
        }
    }

    public void addHit(Hit hit) {
        synchronized (mHits) {
            mHits.add(hit);
        }
        // Sent at once when endpoints are known; otherwise the hit waits in the set.
        flush();
    }

    /**
     * Hands the gathered hits to the emitter; without endpoints they wait for a config.
     */
    private void flush() {
        if (TextUtils.isEmpty(realtimeGemiusConfig)) {
            return;
        }
        synchronized (mHits) {
            if (mHits.isEmpty()) {
                return;
            }
        }
        // Example: "a, /b" gives the server address plus "a" and the server address plus "b"; a
        // full URL in the list is kept as it is.
        String[] urls = realtimeGemiusConfig.split(",");
        for (int i = 0; i < urls.length; i++) {
            urls[i] = ConnectionHelper.resolve(urls[i].trim());
        }
        RealtimeHitEmitterGemiusManager.getInstance().encodeAndSendHits(mHits, urls, mHits);
    }
}
