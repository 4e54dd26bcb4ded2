package cz.galrirex.telemagazyn;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, read from the default preferences. The app builds one at start; the
 * widget side builds its own (widgetOnly) and leaves the app-wide statics alone.
 */
public class AppSettings {

	/** Screens follow the sensor instead of staying in portrait. Pref "rotation". */
	public static boolean rotationEnabled;

	public AppSettings(boolean widgetOnly, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (!widgetOnly)
			rotationEnabled = prefs.getBoolean("rotation", false);
	}
}
