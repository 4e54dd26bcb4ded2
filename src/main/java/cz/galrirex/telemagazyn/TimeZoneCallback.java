package cz.galrirex.telemagazyn;

import java.util.TimeZone;

/**
 * Takes the answer of the time-zone picker (ActivityTZPick), which finds it in the global map
 * under "ed".
 */
public interface TimeZoneCallback {

	/** The zone chosen; null for "Ustaw automatycznie" (the device's own zone). */
	void onTimeZonePicked(TimeZone zone);
}
