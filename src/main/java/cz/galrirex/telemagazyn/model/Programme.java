package cz.galrirex.telemagazyn.model;

import android.database.Cursor;

import java.util.List;

/**
 * One reminder: the programme's emission, what the notification shows and when it goes off.
 * Sorted by alarm time, earliest first.
 */
public class Programme implements Comparable<Programme> {

	/** A reminder still fires up to this long after the programme started. */
	static final long LATE_LIMIT = 15 * 60000L;

	public long id;
	public String progId;
	public String title;
	public String channelName;
	public int number;
	public long startTime;
	public long alarmTime;

	public Programme() {
	}

	/**
	 * Columns: id, emissionId, title, channelName, number, startTime, alarmTime.
	 */
	public Programme(Cursor cursor) {
		// Reads by index, so the query must return the columns in exactly this order.
		id = cursor.getLong(0);
		progId = cursor.getString(1);
		title = cursor.getString(2);
		channelName = cursor.getString(3);
		number = cursor.getInt(4);
		startTime = cursor.getLong(5);
		alarmTime = cursor.getLong(6);
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	/**
	 * Still worth an alarm: the programme has not been running for more than 15 minutes.
	 */
	public boolean isPending(long now) {
		// A programme starting at 20:00 is pending until 20:15 inclusive.
		return now <= startTime + LATE_LIMIT;
	}

	public boolean isDue(long now) {
		// An alarm time at or before now is due, so one already missed stays due.
		return alarmTime <= now;
	}

	@Override
	public int compareTo(Programme another) {
		// Compares without subtracting, so large differences cannot overflow; equal alarm times
		// give 0.
		return alarmTime < another.alarmTime ? -1 : alarmTime == another.alarmTime ? 0 : 1;
	}

	/**
	 * Appends the 6 strings that fromArray reads back; the two times share the last one.
	 */
	public void writeTo(List<String> out) {
		// The order must match fromArray, which reads by position.
		out.add(String.valueOf(id));
		out.add(progId);
		out.add(title);
		out.add(channelName);
		out.add(String.valueOf(number));
		// Both times in one string, e.g. "5400000/4500000".
		out.add(startTime + "/" + alarmTime);
	}

	/**
	 * Reads values[offset] to values[offset + 5]; a bad number throws NumberFormatException.
	 */
	public static Programme fromArray(String[] values, int offset) {
		Programme p = new Programme();
		p.id = Long.parseLong(values[offset]);
		p.progId = values[offset + 1];
		p.title = values[offset + 2];
		p.channelName = values[offset + 3];
		p.number = Integer.parseInt(values[offset + 4]);
		// Both parts are plain numbers, so the split yields exactly two.
		String[] times = values[offset + 5].split("/");
		p.startTime = Long.parseLong(times[0]);
		p.alarmTime = Long.parseLong(times[1]);
		return p;
	}
}
