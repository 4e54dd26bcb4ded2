package cz.galrirex.telemagazyn.model;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the data models: the shared date formats. They are not thread-safe, so callers lock
 * the instance they use.
 */
public class BaseModel {

	/**
	 * A fixed locale, so the formats do not follow the device language.
	 */
	static final Locale POLISH = new Locale("pl", "PL");

	public static final SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd.MM.", POLISH);
	public static final SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("HH:mm", POLISH);
	public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd.MM.yyyy", POLISH);
	// The day number that precedes a month name in the date headers ("pt, 12 grudnia").
	public static final SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("d", POLISH);
	// Dates in the API's "from"/"to" fields.
	public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", POLISH);

	/**
	 * The display formats follow the chosen zone; the API format keeps the device zone.
	 */
	public static void setDefaultTimeZone(TimeZone zone) {
		// Null leaves every format in its current zone; it does not reset them to the device zone.
		if (zone == null)
			return;
		// apiDateFormat is left out, so API dates stay in the device zone.
		for (SimpleDateFormat f : new SimpleDateFormat[] { shortDateFormat, timeOfDayFormat, fullDateFormat, dayOfWeekFormat }) {
			// Locked the way callers lock a format, so a zone never changes while a date is being
			// formatted.
			synchronized (f) {
				f.setTimeZone(zone);
			}
		}
	}

	/**
	 * Models without a photo of their own have none.
	 */
	public String getPhotoUrl() {
		// Models with a photo override this.
		return null;
	}
}
