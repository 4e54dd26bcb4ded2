/*
 * Static helpers that route typed preference reads, writes and deletions through a content
 * provider, addressing each entry by a URI built from the preferences name, the key and a type
 * code. Reads query that URI and take the value column of the first row, or collect every row for
 * string sets. Writes call update with the key and value in ContentValues, and deletions call
 * delete. Every helper catches any exception and logs a warning, so callers never see a failure:
 * reads fall back to the supplied default, and writes or deletions are dropped.
 */
package pl.belnozo.mobience.sdk.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import pl.belnozo.mobience.sdk.utils.ErrorLogger;

/**
 * Holds no state; each call uses the content resolver of the Context it is given.
 */
class PrefAccessor {

/**
 * A failure reaching the provider is logged, not thrown, so a failed clear leaves the entries in
 * place without telling the caller.
 */
public static void clear(Context context, String name) {
      	try {
		// A null key with the string type and no selection arguments addresses every entry under this name.
		Uri contentUri = PreferenceProvider.buildUri(name, null, PreferenceProvider.TYPE_STRING);
        	context.getContentResolver().delete(contentUri, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defValue) {
	Cursor cursor = null;
	boolean result = defValue;
	int intResult = result ? 1 : 0;
	
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_BOOLEAN);
        	cursor = context.getContentResolver().query(contentUri, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("value");
			intResult = cursor.getInt(index);
			// The value is read as an int and only 1 counts as true, so 0, 2 or -1 all give false;
			// with no cursor or no rows, the default is kept.
			result = intResult == 1;
		}
		IOUtils.closeQuietly(cursor);

	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}
        return result;
    }
    
    public static int getInt(Context context, String name, String key, int defValue) {
    	Cursor cursor = null;
		int result = defValue;
	
		try {
			Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_INT);
	        	cursor = context.getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("value");
				// Without a row the default comes back unchanged; when the provider returns
				// several rows, only the first is read.
				result = cursor.getInt(index);
			}
			IOUtils.closeQuietly(cursor);

		} catch (Exception e) {
			ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
		}

		return result;
    }
    
    public static long getLong(Context context, String name, String key, long defValue) {
    	Cursor cursor = null;
		long result = defValue;
	
		try {
			Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_LONG);
	        	cursor = context.getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("value");
				// Same first-row rule as getInt, with the column read as a long.
				result = cursor.getLong(index);
			}
			IOUtils.closeQuietly(cursor);

		} catch (Exception e) {
			ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
		}

		return result;
    }
    
    public static String getString(Context context, String name, String key, String defValue) {
    	Cursor cursor = null;
		String result = defValue;
	
		try {
			Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_STRING);
	        	cursor = context.getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("value");
				// Same first-row rule as the other getters, with the column read through
				// getString.
				result = cursor.getString(index);
			}
			IOUtils.closeQuietly(cursor);

		} catch (Exception e) {
			ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
		}

		return result;
    }

	/**
	 * Get a {@code java.lang.Set<String>} type preferernce value using the provider. If a set value cannot be retrieved then
	 * {@code defValues} will be returned.
	 * 
	 * @param _context
	 *            a Context object
	 * @param _appName
	 *            is the name of the current app
	 * @param _key
	 *            a string value representing a key to the preference value
	 * @param _defValues
	 *            an instance of {@code java.lang.Set<String>} typed of object that will return if the preference value
	 *            cannot be retreived via provider
	 * @return a retrieved set of string objects or supplied defValues
	 */
	public static Set<String> getStringSet(Context _context, String _appName, String _key, Set<String> _defValues) {

		Set<String> result = _defValues;
		Cursor cursor = null;

		try {
			Uri contentUri = PreferenceProvider.buildUri(_appName, _key, PreferenceProvider.TYPE_STRING_SET);
			cursor = _context.getContentResolver().query(contentUri, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				// The default is replaced only when at least one row exists, so with zero rows the
				// caller's own defValues instance is returned. Rows are gathered into a HashSet,
				// so rows a, b, a give {a, b} and row order is lost.
				result = new HashSet<String>();

				do {
					result.add(cursor.getString(cursor.getColumnIndex("value")));
				} while (cursor.moveToNext());

			}
			IOUtils.closeQuietly(cursor);
		} catch (Exception e) {
			ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
		}

		return result;
	}

    public static void remove(Context context, String name, String key) {
    	try {
			// The type code here is always string, whatever type the entry was written as; the key
			// travels only as the single selection argument, while the URI carries no key.
			Uri contentUri = PreferenceProvider.buildUri(name, null, PreferenceProvider.TYPE_STRING);
        	context.getContentResolver().delete(contentUri, null, new String[]{key});
    	} catch (Exception e) {
    		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
    	}
    }

    public static void setBoolean(Context context, String name, String key, boolean value) {
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_BOOLEAN);
        	ContentValues values = new ContentValues();
        	values.put("key", key);
        	// The boolean is sent as a Boolean, while getBoolean reads it back with getInt and
        	// treats only 1 as true.
        	values.put("value", value);
        	context.getContentResolver().update(contentUri, values, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}       	
    }

    public static void setInt(Context context, String name, String key, int value) {
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_INT);
        	ContentValues values = new ContentValues();
        	values.put("key", key);
        	values.put("value", value);
        	context.getContentResolver().update(contentUri, values, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}       	
    }

    public static void setLong(Context context, String name, String key, long value) {
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_LONG);
        	ContentValues values = new ContentValues();
        	values.put("key", key);
        	values.put("value", value);
        	context.getContentResolver().update(contentUri, values, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}       	
    }

    public static void setString(Context context, String name, String key, String value) {
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_STRING);
        	ContentValues values = new ContentValues();
        	values.put("key", key);
        	values.put("value", value);
        	// Both new and existing keys are written with update; no helper here calls insert.
        	context.getContentResolver().update(contentUri, values, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}       	
    }
    
    public static void setStringSet(Context context, String name, String key, Set<String> values) {
	try {
		Uri contentUri = PreferenceProvider.buildUri(name, key, PreferenceProvider.TYPE_STRING_SET);
        	ContentValues contentValues = new ContentValues();
        	contentValues.put("key", key);
        	// Elements are numbered from 1 in the set's iteration order: key k with {x, y} sends
        	// key=k, key1=x, key2=y (or y then x), and an empty set sends only key.
        	int idx = 1;
        	// A null set throws here and is caught, so nothing is written.
        	for(String value : values) {
        		contentValues.put("key" + idx, value);
        		idx++;
        	}
        	context.getContentResolver().update(contentUri, contentValues, null, null);
	} catch (Exception e) {
		ErrorLogger.logWarning("MobienceSDK", "Uncaught exception when access PreferenceProvider", e);
	}       	
    }
    
}
