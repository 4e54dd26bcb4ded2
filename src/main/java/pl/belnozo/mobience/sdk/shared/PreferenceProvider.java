package pl.belnozo.mobience.sdk.shared;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.belnozo.mobience.sdk.AppContext;

/**
 * Keeps the SDK's preferences in the SDK's process and serves them to every process of the app:
 * content://&lt;package&gt;.mobience.preferences/&lt;name&gt;/&lt;type&gt;[/&lt;key&gt;], type 1 boolean
 * (read back as 1 or 0), 2 string, 3 int, 4 long, 5 string set (one row per element).
 */
public class PreferenceProvider extends ContentProvider {

    static final int TYPE_BOOLEAN = 1;
    static final int TYPE_STRING = 2;
    static final int TYPE_INT = 3;
    static final int TYPE_LONG = 4;
    static final int TYPE_STRING_SET = 5;

    private static final String VALUE = "value";

    public static Uri buildUri(String name, String key, int type) {
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(AppContext.getAppContext().getPackageName() + ".mobience.preferences")
                .appendPath(name)
                .appendPath(String.valueOf(type));
        if (key != null) {
            builder.appendPath(key);
        }
        return builder.build();
    }

    private SharedPreferences prefs(Uri uri) {
        // The first path segment names the SharedPreferences file, which is opened in this
        // provider's process.
        return getContext().getSharedPreferences(uri.getPathSegments().get(0), Context.MODE_PRIVATE);
    }

    private static int type(Uri uri) {
        // A type segment that is not a number throws NumberFormatException to the caller.
        return Integer.parseInt(uri.getPathSegments().get(1));
    }

    private static String key(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 2 ? segments.get(2) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{VALUE});
        SharedPreferences prefs = prefs(uri);
        String key = key(uri);
        // A missing key gives an empty cursor, so a reader can tell an absent value from a stored
        // default.
        if (key == null || !prefs.contains(key)) {
            return cursor;
        }
        try {
            switch (type(uri)) {
                case TYPE_BOOLEAN:
                    cursor.addRow(new Object[]{prefs.getBoolean(key, false) ? 1 : 0});
                    break;
                case TYPE_STRING:
                    cursor.addRow(new Object[]{prefs.getString(key, null)});
                    break;
                case TYPE_INT:
                    cursor.addRow(new Object[]{prefs.getInt(key, 0)});
                    break;
                case TYPE_LONG:
                    cursor.addRow(new Object[]{prefs.getLong(key, 0L)});
                    break;
                case TYPE_STRING_SET:
                    // One row per element, in the set's own order; an empty set gives no rows, the
                    // same as a missing key.
                    for (String value : prefs.getStringSet(key, new HashSet<String>())) {
                        cursor.addRow(new Object[]{value});
                    }
                    break;
                default:
                    break;
            }
        } catch (ClassCastException e) {
            // stored under another type: nothing to read
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The key travels in the values under "key", not in the URI.
        String key = values.getAsString("key");
        if (key == null) {
            return 0;
        }
        SharedPreferences.Editor editor = prefs(uri).edit();
        switch (type(uri)) {
            case TYPE_BOOLEAN:
                // A missing or non-boolean value stores false.
                editor.putBoolean(key, Boolean.TRUE.equals(values.getAsBoolean(VALUE)));
                break;
            case TYPE_STRING:
                editor.putString(key, values.getAsString(VALUE));
                break;
            case TYPE_INT:
                // A missing value fails on unboxing with NullPointerException; the same holds for
                // the long case.
                editor.putInt(key, values.getAsInteger(VALUE));
                break;
            case TYPE_LONG:
                editor.putLong(key, values.getAsLong(VALUE));
                break;
            case TYPE_STRING_SET:
                Set<String> set = new HashSet<String>();
                // Elements arrive as "key1", "key2" and so on; counting stops at the first gap, so
                // "key1" and "key3" store only the first.
                for (int i = 1; values.containsKey("key" + i); i++) {
                    set.add(values.getAsString("key" + i));
                }
                editor.putStringSet(key, set);
                break;
            default:
                return 0;
        }
        // commit writes synchronously, so the value is on disk before update returns to the other
        // process.
        editor.commit();
        return 1;
    }

    /**
     * Removes the keys given as selection arguments, or everything under the name when there are
     * none.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SharedPreferences prefs = prefs(uri);
        SharedPreferences.Editor editor = prefs.edit();
        int count;
        // The selection string is ignored; only the arguments matter.
        if (selectionArgs == null) {
            Map<String, ?> all = prefs.getAll();
            count = all.size();
            editor.clear();
        } else {
            count = 0;
            for (String key : selectionArgs) {
                // Only keys that existed are counted; removing an absent key does nothing.
                if (prefs.contains(key)) {
                    count++;
                }
                editor.remove(key);
            }
        }
        editor.commit();
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes go through update; insert stores nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
