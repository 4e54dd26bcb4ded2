package cz.galrirex.telemagazyn;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import cz.galrirex.telemagazyn.model.Broadcast;
import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.Programme;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * The app's data store over the SQLite connection that AppClass opens (tables in AppDbHelper).
 * Lookups return null when nothing is stored.
 */
public class Database {

	/**
	 * A span of time, such as the days a schedule covers.
	 */
	public static class DateRange {
		public Date from, to;

		public long getStart() {
			return from.getTime();
		}

		public long getEnd() {
			return to.getTime();
		}
	}

	private SQLiteDatabase db;

	public void setDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	public void execSql(String sql, String... args) {
		db.execSQL(sql, args);
	}

	/** Base address of the portal: pref "server_url", else the built-in one; ends with "/". */
	static String getServerUrl() {
		String url = PreferenceManager.getDefaultSharedPreferences(AppClass.instance)
				.getString("server_url", AppClass.instance.getString(R.string.server_url));
		return url.endsWith("/") ? url : url + "/";
	}

//Channels

	public Channel getChannel(int remoteId) {
		Cursor c = db.rawQuery("select remoteId, name, nameNoSpaces, logo, url, category, language, hd"
				+ " from Channels where remoteId=?", new String[] { String.valueOf(remoteId) });
		try {
			return c.moveToFirst() ? new Channel(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * All channels by name, or with favouritesOnly those of the default list in its order.
	 */
	public List<Channel> getChannels(boolean favouritesOnly) {
		ArrayList<Channel> list = new ArrayList<>();
		Cursor c = db.rawQuery(favouritesOnly
				? "select c.remoteId, c.name, c.nameNoSpaces, c.logo, c.url, c.category, c.language, c.hd"
					+ " from Channels c join FavListChannels f on f.channelId=c.remoteId"
					+ " join FavLists l on l.listId=f.listId where l.isDefault=1 order by f.position"
				: "select remoteId, name, nameNoSpaces, logo, url, category, language, hd from Channels order by name",
				null);
		try {
			while (c.moveToNext())
				list.add(new Channel(c));
		} finally {
			c.close();
		}
		return list;
	}

//Emissions and broadcasts

	public Emise getEmise(String emissionId) {
		Cursor c = db.rawQuery("select emissionId, startTime, endTime, channelId, broadcastId, episode, season, flags"
				+ " from Emissions where emissionId=?", new String[] { emissionId });
		try {
			return c.moveToFirst() ? new Emise(c) : null;
		} finally {
			c.close();
		}
	}

	public Broadcast getBroadcast(String broadcastId) {
		Cursor c = db.rawQuery("select broadcastId, title, genre, subtype from Broadcasts where broadcastId=?",
				new String[] { broadcastId });
		try {
			return c.moveToFirst() ? new Broadcast(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The stored detail of one episode (0/0 for a programme without episodes); its emise is not
	 * set.
	 */
	public BroadcastDetail getBroadcastDetail(String broadcastId, int episode, int season) {
		Cursor c = db.rawQuery("select broadcastId, kind, status, title, json from BroadcastDetails"
				+ " where broadcastId=? and episode=? and season=?",
				new String[] { broadcastId, String.valueOf(episode), String.valueOf(season) });
		try {
			return c.moveToFirst() ? new BroadcastDetail(c) : null;
		} catch (JSONException e) {
			return null;
		} finally {
			c.close();
		}
	}

	public String getGenreName(String genreId) {
		Cursor c = db.rawQuery("select genreName from Genres where genreId=?", new String[] { genreId });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

//Sharing

	/**
	 * The programme's own page when the detail names one, else its page on the portal.
	 */
	public String getShareUrl(BroadcastDetail detail) {
		if (detail.hasUrl())
			return AppClass.fixUrl(detail.url);
		return getServerUrl() + "program/" + detail.broadcastId;
	}

	/**
	 * "Channel, info line" and the brief description, as BroadcastDetail.getShareText makes it.
	 */
	public String getShareText(BroadcastDetail detail, Activity activity) {
		String channelName = "";
		if (detail.emise != null) {
			Channel channel = getChannel(detail.emise.channelId);
			if (channel != null)
				channelName = channel.name;
		}
		return detail.getShareText(channelName);
	}

//Alarms

	/**
	 * Stored reminders, earliest alarm first; with pendingOnly those whose programme has not
	 * started yet.
	 */
	public List<Programme> getAlarms(boolean pendingOnly) {
		ArrayList<Programme> list = new ArrayList<>();
		Cursor c = db.rawQuery("select id, emissionId, title, channelName, number, startTime, alarmTime from Alarms"
				+ (pendingOnly ? " where startTime>?" : "") + " order by alarmTime",
				pendingOnly ? new String[] { String.valueOf(System.currentTimeMillis()) } : null);
		try {
			while (c.moveToNext())
				list.add(new Programme(c));
		} finally {
			c.close();
		}
		return list;
	}

	public void clearAlarms(List<Programme> alarms) {
		for (Programme p : alarms)
			db.delete("Alarms", "id=?", new String[] { String.valueOf(p.id) });
	}

	/**
	 * Drops the reminders of an emission (progId) or one reminder by its id, either may be null,
	 * then schedules what is left.
	 */
	public void removeAlarm(String progId, String alarmId) {
		if (progId != null)
			db.delete("Alarms", "emissionId=?", new String[] { progId });
		if (alarmId != null)
			db.delete("Alarms", "id=?", new String[] { alarmId });
		new Alarm().scheduleAlarm(AppClass.instance, getAlarms(false));
	}

//Images

	/**
	 * The cached bytes of an image stored at or after newerThan (0: any age).
	 */
	public byte[] getCachedImage(String url, long newerThan) {
		Cursor c = db.rawQuery("select data from cache.Images where url=? and timestamp>=?",
				new String[] { url, String.valueOf(newerThan) });
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Stores or replaces the image of url, stamped now; id is an optional key for getImageUrl.
	 */
	public void storeImage(String url, byte[] data, String id) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("id", id);
		values.put("data", data);
		values.put("timestamp", System.currentTimeMillis());
		db.insertWithOnConflict("cache.Images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** When the image of url was stored, 0 if it is not. */
	public long getImageTimestamp(String url) {
		Cursor c = db.rawQuery("select timestamp from cache.Images where url=?", new String[] { url });
		try {
			return c.moveToFirst() ? c.getLong(0) : 0L;
		} finally {
			c.close();
		}
	}

	/** The url of the image stored under id. */
	public String getImageUrl(String id) {
		Cursor c = db.rawQuery("select url from cache.Images where id=?", new String[] { id });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
