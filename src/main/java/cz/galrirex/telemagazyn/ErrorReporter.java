package cz.galrirex.telemagazyn;

import android.util.Log;

/**
 * Reports an exception that a screen caught and got over.
 */
public class ErrorReporter {

	/**
	 * Only logs it; the caller goes on as before.
	 */
	public static void report(Exception e) {
		Log.e("ErrorReporter", "caught", e);
	}
}
