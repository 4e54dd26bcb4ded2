/*
 * Turns the remote configuration JSON text into settings for the SDK's managers and static
 * helpers. The order is fixed: partner id, server timestamp, ads, general config, beacon
 * collector, hit collector, then app data collectors. Each section is a top-level key, and
 * sections that are nested objects are converted to maps with JsonMapper before being handed over.
 * parse returns true only when every step finishes; otherwise it logs the raw response and the
 * exception and returns false.
 */
package pl.belnozo.mobience.sdk.remoteconfig;

import java.util.Map;

import org.json.JSONObject;

import pl.belnozo.mobience.sdk.ads.AdsConfigManager;
import pl.belnozo.mobience.sdk.beacon.BeaconCollectorManager;
import pl.belnozo.mobience.sdk.datacollectors.DataCollectorsManager;
import pl.belnozo.mobience.sdk.hitemitter.HitCollectorManager;
import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.JsonMapper;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * Class to parse RemoteConfig object.
 *
 * @hide
 */
final class RemoteConfigParser {
    /**
     * Log tag.
     */
    private static final String LOG_TAG = "RemoteConfigParser";

    /**
     * Empty constructor.
     */
    RemoteConfigParser() {
        super();
    }

    /**
     * Parse remote config response and set properties in RemoteConfig instance.
     *
     * @param _response RemoteConfig response string.
     * @return operation status
     * @hide
     */
    public final boolean parse(final String _response) {
        // Any parse or lookup failure anywhere below drops to the catch block, so managers already
        // configured keep their new state while later ones are never reached.
        try {
            // Text that is not a JSON object throws here, before any manager or helper is touched.
            JSONObject jsonObject = new JSONObject(_response);

            // parse partner id
            if (jsonObject.has("partnerID")) {
                // optInt yields 0 when the value cannot be read as a number, so a present but
                // non-numeric partnerID still sets the partner id to 0.
                int partnerId = jsonObject.optInt("partnerID");
                Logger.debug(LOG_TAG, "partnerID=" + String.valueOf(partnerId));
                ErrorLogger.setPartnerId(partnerId);
            }

            // parse timestamp
            if (jsonObject.has("ts")) {
                // Unlike partnerID, getLong throws on a non-numeric ts, which aborts every later
                // section.
                long timestamp = jsonObject.getLong("ts");
                ConnectionHelper.setTimestamp(timestamp);
            }

            // parse ads
            if (jsonObject.has("ads") && AdsConfigManager.isEnabled()) {
                Map<String, Object> adsMap = null;
                JSONObject adsObject = jsonObject.getJSONObject("ads");
                Object adsJSONObject = adsObject.opt("keywords");
                if (adsJSONObject != null && adsJSONObject instanceof JSONObject) {
                    adsMap = JsonMapper.toMap((JSONObject) adsJSONObject);
                }
                AdsConfigManager adsConfigManager = AdsConfigManager.getInstance();
                // reset is called before any field is assigned, even when keywords is missing, not
                // an object or empty.
                adsConfigManager.reset();
                if (adsMap != null && !adsMap.isEmpty()) {
                    Object freq = adsMap.get("freq");
                    if (freq != null && freq instanceof Number) {
                        // Worked values: freq 120 stays 120 and gives a 120000 ms interval; freq
                        // 300000 becomes 300 and also gives 300000 ms; freq 90500 is above a day
                        // but not a whole thousand, so it stays 90500 seconds.
                        adsConfigManager.frequency = ((Number) freq).intValue();
                        // values above one day that are whole thousands are taken as milliseconds
                        if (adsConfigManager.frequency > 86400 && adsConfigManager.frequency % 1000 == 0) {
                            adsConfigManager.frequency /= 1000;
                        }
                        // The multiplication is done in long, so large second counts do not
                        // overflow int before the interval is set.
                        adsConfigManager.scheduler.setInterval(adsConfigManager.frequency * 1000L);
                    }
                    Object url = adsMap.get("url");
                    if (url != null && url instanceof String) {
                        adsConfigManager.url = (String) url;
                    }
                }
            }

            // parse config
            Map<String, Object> configMap = null;
            if (jsonObject.has("config")) {
                // A config value that is not an object, such as a string or JSON null, fails the
                // instanceof test and leaves the map null.
                Object configJsonObject = jsonObject.get("config");
                if (configJsonObject != null && configJsonObject instanceof JSONObject) {
                    configMap = JsonMapper.toMap((JSONObject) configJsonObject);
                }
            }
            // configure runs on every pass that gets this far, with null when config is absent or
            // not an object; the beacon, hit and data collector managers follow the same pattern
            // below.
            RemoteConfigManager.getSingleton().configure(configMap);

            // parse beacon collector
            Map<String, Object> beaconMap = null;
            if (jsonObject.has("beaconCollector")) {
                Object beaconJsonObject = jsonObject.get("beaconCollector");
                if (beaconJsonObject != null && beaconJsonObject instanceof JSONObject) {
                    beaconMap = JsonMapper.toMap((JSONObject) beaconJsonObject);
                }
            }
            BeaconCollectorManager.getInstance().configure(beaconMap);

            // parse hit collector
            Map<String, Object> hitMap = null;
            if (jsonObject.has("hitCollector")) {
                Object hitJsonObject = jsonObject.get("hitCollector");
                if (hitJsonObject != null && hitJsonObject instanceof JSONObject) {
                    hitMap = JsonMapper.toMap((JSONObject) hitJsonObject);
                }
            }
            HitCollectorManager.getInstance().configure(hitMap);

            // parse data collectors
            Map<String, Object> appCollectorsMap = null;
            if (jsonObject.has("appCollectors")) {
                Object appCollectorsJsonObject = jsonObject.get("appCollectors");
                if (appCollectorsJsonObject != null && appCollectorsJsonObject instanceof JSONObject) {
                    appCollectorsMap = JsonMapper.toMap((JSONObject) appCollectorsJsonObject);
                }
            }
            DataCollectorsManager.getSingleton().configureDataCollectors(appCollectorsMap);

            // True means every block above ran, not that any key was present, so an empty object
            // {} also returns true.
            return true;
        } catch (Exception e) {
            ErrorLogger.logResponse("RemoteConfig json response", _response);
            ErrorLogger.logException(LOG_TAG, "EX RemoteConfigParser parse exception", e);
        }

        return false;
    }

}
