package cz.galrirex.telemagazyn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's settings, read from the default preferences. The app builds one at start; the
 * widget side builds its own (widgetOnly) and leaves the app-wide statics alone.
 */
public class AppSettings {

	/** Screens follow the sensor instead of staying in portrait. Pref "rotation". */
	public static boolean rotationEnabled;

	/**
	 * The portal login (sync): tokens from OAuthHelper, kept in the default preferences under
	 * "access_token" and "refresh_token".
	 */
	public String accessToken;
	public String refreshToken;

	/** The guide's regional edition and data source (Database.region, source). Prefs "region", "source". */
	public int regionId;
	public int source;

	/**
	 * With widgetOnly, only the edition is read. The tokens stay null, so isLoggedIn is false, and
	 * the static rotation flag is left as the app set it.
	 */
	public AppSettings(boolean widgetOnly, Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		regionId = prefs.getInt("region", 0);
		source = prefs.getInt("source", 0);
		if (!widgetOnly) {
			rotationEnabled = prefs.getBoolean("rotation", false);
			prepare(ctx);
		}
	}

	/** Loads the stored login into this session. */
	public void prepare(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		accessToken = prefs.getString("access_token", null);
		refreshToken = prefs.getString("refresh_token", null);
	}

	/**
	 * Keeps and stores a login's tokens (the e-mail is kept by Database.saveCredentials; the
	 * expiry is not checked: each sync signs in anew). A null access token stores the logged-out
	 * state.
	 */
	public void saveLogin(String email, String access, String refresh, String expiresIn, Context ctx) {
		// The fields change first, so this session sees the new login at once. apply() writes the
		// preferences in the background.
		accessToken = access;
		refreshToken = refresh;
		// A null value given to putString removes the key, so prepare reads null again and the
		// user is logged out.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("access_token", access)
				.putString("refresh_token", refresh)
				.apply();
	}

	/** The widget's genres have been chosen (WidgetDialogActivity saves pref "widgetg"). */
	public boolean hasSettings(Context ctx) {
		return MainActivity.getPrefs(ctx).contains("widgetg");
	}

	/**
	 * The genre ids chosen for the widget (pref "widgetg", ids each followed by a comma); empty
	 * when all genres are chosen.
	 */
	public List<String> getSelectedIds(Context ctx) {
		ArrayList<String> ids = new ArrayList<>();
		// split drops trailing empty parts, so "3,7," gives 3 and 7. An empty pref gives one empty
		// part, which the length check skips.
		for (String id : MainActivity.getPrefs(ctx).getString("widgetg", "").split(","))
			if (id.length() > 0)
				ids.add(id);
		return ids;
	}

	public boolean isLoggedIn() {
		return accessToken != null;
	}

	public static boolean isOnline(Context ctx) {
		try {
			// Any failure here, such as a missing service or permission, counts as offline.
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}
}
