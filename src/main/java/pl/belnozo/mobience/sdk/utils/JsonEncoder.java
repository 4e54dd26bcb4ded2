package pl.belnozo.mobience.sdk.utils;

import org.json.JSONObject;

/**
 * Turns a hit's data (maps, collections, arrays, numbers, strings) into a JSON value.
 */
public final class JsonEncoder {

    private JsonEncoder() {
    }

    /**
     * @return the JSON value, or null when the object cannot be put into JSON
     */
    public static Object encode(Object data) {
        // Null data gives JSONObject.NULL, not null.
        return JSONObject.wrap(data);
    }
}
