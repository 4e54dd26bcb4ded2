package pl.belnozo.mobience.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One app on the device that embeds the SDK: the data ids it wants and the ids the monitor gave
 * it to collect (no two clients collect the same id).
 */
public class ClientObject {

    private final String mPackageName;
    private final ArrayList<Integer> mDatasWantCollect;
    private final ArrayList<Integer> mDatasToCollect;

    /**
     * The lists are kept as given and the getters return them, so changes made through any
     * reference show in the object.
     */
    public ClientObject(String packageName, ArrayList<Integer> datasWantCollect, ArrayList<Integer> datasToCollect) {
        mPackageName = packageName;
        mDatasWantCollect = datasWantCollect;
        mDatasToCollect = datasToCollect;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public ArrayList<Integer> getDatasToCollect() {
        return mDatasToCollect;
    }

    public ArrayList<Integer> getDatasWantCollect() {
        return mDatasWantCollect;
    }

    /** {"package":"a.b","want":[1,22],"collect":[22]} */
    public static ClientObject fromJson(JSONObject json) throws JSONException {
        // "package" is required and throws when missing; a missing "want" or "collect" gives an
        // empty list.
        return new ClientObject(json.getString("package"), ids(json.optJSONArray("want")), ids(json.optJSONArray("collect")));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("package", mPackageName);
        // Written as plain arrays that fromJson reads back.
        json.put("want", new JSONArray(mDatasWantCollect));
        json.put("collect", new JSONArray(mDatasToCollect));
        return json;
    }

    private static ArrayList<Integer> ids(JSONArray array) throws JSONException {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // A null array gives an empty list; an entry that is not a number throws.
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getInt(i));
        }
        return ids;
    }
}
