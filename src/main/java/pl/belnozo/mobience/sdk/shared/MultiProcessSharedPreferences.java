package pl.belnozo.mobience.sdk.shared;

import android.content.Context;

import java.util.Set;

/**
 * A SharedPreferences replacement to use for multiprocess
 */
public class MultiProcessSharedPreferences {

    /**
     * Context to accesss
     */
    Context mContext;

    /**
     * name of the preferences
     */
    String mName;

    /**
     * Private so that every instance goes through the public constructor and its null check.
     */
    private MultiProcessSharedPreferences() {
    }

    /**
     * Contructor
     *
     * @param _context context to access PreferenceProvider
     * @param _name    name of the preferences
     */
    public MultiProcessSharedPreferences(final Context _context, final String _name) {
        // Fails early because every accessor below hands mContext to PrefAccessor; a null name is
        // not rejected.
        if (_context == null) {
            throw new NullPointerException("Context cannot be null");
        }
        mContext = _context;
        mName = _name;
    }

    /**
     * Remove all stored key/value pairs
     */
    public void clear() {
        // Every call delegates to PrefAccessor, which catches and logs provider failures, so no
        // method here throws on a provider error.
        PrefAccessor.clear(mContext, mName);
    }

    /**
     * Get a boolean value with a key. If a default is provided, if it won't
     * returned on failure
     *
     * @param _key         key to access the value
     * @param _defaultBool default value to return on failure
     */
    public boolean getBoolean(final String _key, final boolean _defaultBool) {
        // The default is returned when the provider has no row or the query fails.
        return PrefAccessor.getBoolean(mContext, mName, _key, _defaultBool);
    }

    /**
     * Get an int value with a key. If a default is provided, if it won't
     * returned on failure
     *
     * @param _key        key to access the value
     * @param _defaultInt default value to return on failure
     */
    public int getInt(final String _key, final int _defaultInt) {
        return PrefAccessor.getInt(mContext, mName, _key, _defaultInt);
    }

    /**
     * Get a long value with a key. If a default is provided, if it won't
     * returned on failure
     *
     * @param _key         key to access the value
     * @param _defaultLong default value to return on failure
     */
    public long getLong(final String _key, final long _defaultLong) {
        return PrefAccessor.getLong(mContext, mName, _key, _defaultLong);
    }

    /**
     * Get a String value with a key. If a default is provided, if it won't
     * returned on failure
     *
     * @param _key           key to access the value
     * @param _defaultString default value to return on failure
     */
    public String getString(final String _key, final String _defaultString) {
        return PrefAccessor.getString(mContext, mName, _key, _defaultString);
    }

    /**
     * Get a value with a key. If a default is provided, if it won't
     * returned on failure
     *
     * @param _key           key to access the value
     * @param _defaultSet default value to return on failure
     */
    public Set<String> getStringSet(final String _key, final Set<String> _defaultSet) {
        // A stored set comes back as a new HashSet of the row values, not as the set that was
        // stored.
        return PrefAccessor.getStringSet(mContext, mName, _key, _defaultSet);
    }

    /**
     * Set a boolean (could be considered as an int) by key.
     *
     * @param _key  key to access the value
     * @param value value
     */
    public void putBoolean(final String _key, final boolean value) {
        // Writes go through the provider one value at a time; there is no batch editor.
        PrefAccessor.setBoolean(mContext, mName, _key, value);
    }

    /**
     * Set an integer by key.
     *
     * @param _key  key to access the value
     * @param value value
     */
    public void putInt(final String _key, final int value) {
        PrefAccessor.setInt(mContext, mName, _key, value);
    }

    /**
     * Set a long by key.
     *
     * @param _key  key to access the value
     * @param value value
     */
    public void putLong(final String _key, final long value) {
        PrefAccessor.setLong(mContext, mName, _key, value);
    }

    /**
     * Set a String by key.
     *
     * @param _key  key to access the value
     * @param value value
     */
    public void putString(final String _key, final String value) {
        PrefAccessor.setString(mContext, mName, _key, value);
    }

    /**
     * Set a Set by key.
     *
     * @param _key   key to access the value
     * @param values value
     */
    public void putStringSet(final String _key, final Set<String> values) {
        PrefAccessor.setStringSet(mContext, mName, _key, values);
    }

    /**
     * Remove a pair by key
     *
     * @param _key key of the value
     */
    public void remove(final String _key) {
        PrefAccessor.remove(mContext, mName, _key);
    }
}
