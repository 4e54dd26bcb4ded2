package cz.galrirex.telemagazyn;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;

import cz.galrirex.telemagazyn.model.Article;
import cz.galrirex.telemagazyn.model.Broadcast;
import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.ChannelGroup;
import cz.galrirex.telemagazyn.model.DailyHit;
import cz.galrirex.telemagazyn.model.Emise;
import cz.galrirex.telemagazyn.model.FavList;
import cz.galrirex.telemagazyn.model.Genre;
import cz.galrirex.telemagazyn.model.GroupEntry;
import cz.galrirex.telemagazyn.model.Programme;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

		/** That many days from the start of today (0: an empty span there). */
		public DateRange(int days) {
			// DateRange(1) is today, from midnight to the next midnight.
			this(0, days, 0);
		}

		/**
		 * That many days from the start of the day firstDay days from today, moved by hour hours,
		 * in the zone the app shows.
		 */
		public DateRange(int firstDay, int days, int hour) {
			Calendar cal = BitmapUtils.toCalendar(System.currentTimeMillis());
			// Zeroed in the zone the app shows, so "today" is that zone's day.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Days are added before the hour, so the hour moves the start within the target day.
			// For example, firstDay 1 and hour 6 start at 06:00 tomorrow.
			cal.add(Calendar.DAY_OF_YEAR, firstDay);
			cal.add(Calendar.HOUR_OF_DAY, hour);
			from = cal.getTime();
			// The end keeps the start's hour. Calendar keeps wall time when adding days, so a day
			// across a clock change lasts 23 or 25 hours.
			cal.add(Calendar.DAY_OF_YEAR, days);
			to = cal.getTime();
		}

		public long getStart() {
			return from.getTime();
		}

		public long getEnd() {
			return to.getTime();
		}
	}

	/** A stored API answer: its bytes and when they were downloaded. */
	public static class ApiResponse {
		public byte[] data;
		public long timestamp;
	}

	/** The answer of fetchAsync, on the UI thread. */
	public interface ApiCallback {
		void onSuccess(String response);

		void onFailure(Throwable error);
	}

	private SQLiteDatabase db;

	/** The regional edition of the guide (0: the national one); the downloads ask for it. */
	public int region;
	/** The guide's data source (0: the portal's own); the downloads ask for it. */
	public int source;
	/** Programme ids of today's hits (isHit). */
	public Collection<String> hitTitles = new HashSet<>();

	private ArrayList<Genre> genres;
	private JSONArray rubrics;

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
		// Paths such as "api/channels" are appended straight after the base, so it must end with
		// "/".
		return url.endsWith("/") ? url : url + "/";
	}

//State

	/**
	 * Loads the in-memory state of a newly opened store from the tables: the genres, the
	 * programme ids of today's hits, the channels and the channel lists.
	 */
	public void init() {
		// Channels must be loaded before the lists. markCurrentList sets numbers on the instances
		// in channels through getChannel.
		loadGenres(null);
		channels = new ArrayList<>(getChannels(false));
		loadLists(true, null);
		// Cleared so hits from an earlier day drop out.
		hitTitles.clear();
		DateRange today = new DateRange(1);
		// A hit's day holds its emission's start (downloadHits), so this picks the hits that start
		// today.
		Cursor c = db.rawQuery("select programName from Hits where day>=? and day<?",
				new String[] { String.valueOf(today.getStart()), String.valueOf(today.getEnd()) });
		try {
			while (c.moveToNext())
				hitTitles.add(c.getString(0));
		} finally {
			c.close();
		}
	}

	/** Drops the in-memory state and loads it again. */
	public void reload() {
		// The rubrics are only dropped here. init does not read them, so getRubrics is null until
		// updateRubrics runs again.
		genres = null;
		rubrics = null;
		init();
	}

	/**
	 * Brings the stored guide up to date: the channels, genres and today's hits are downloaded
	 * when forced, when no channels are stored or when they were downloaded before today. A failed
	 * download throws and leaves what was stored, which is loaded all the same.
	 */
	public void refresh(boolean force, Context ctx) throws IOException, JSONException {
		DateRange today = new DateRange(1);
		String updated = getStored("updated");
		try {
			// The null check comes first, so parseLong only sees a stored stamp in milliseconds.
			if (force || updated == null || Long.parseLong(updated) < today.getStart()
					|| DatabaseUtils.queryNumEntries(db, "Channels") == 0) {
				updateChannels();
				updateGroups();
				updateCategories();
				downloadHits(today);
				// Written only after all four downloads succeed. After a failure the old stamp
				// stays, and the next refresh tries again.
				putStored("updated", String.valueOf(System.currentTimeMillis()));
			}
		} finally {
			// Reloaded even when a download throws, so memory matches the tables.
			reload();
		}
	}

	/**
	 * A region other than that of the stored guide drops its channels and programmes, so the next
	 * refresh downloads the region's own.
	 */
	public void setRegion(int region) {
		this.region = region;
		storeEdition("region", region);
	}

	/** Likewise for the data source. */
	public void setSource(int source) {
		this.source = source;
		storeEdition("source", source);
	}

	private void storeEdition(String key, int value) {
		String stored = getStored(key);
		// Nothing stored yet means the first choice, which keeps the data. Only a change drops it.
		// Removing "updated" makes the next refresh download.
		if (stored != null && Integer.parseInt(stored) != value) {
			db.delete("Channels", null, null);
			db.delete("Emissions", null, null);
			db.delete("Storage", "key=?", new String[] { "updated" });
		}
		putStored(key, String.valueOf(value));
	}

	private String getStored(String key) {
		return queryString("select value from Storage where key=?", key);
	}

	/** The first column of the query's first row, null when it has none. */
	private String queryString(String sql, String... args) {
		Cursor c = db.rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void putStored(String key, String value) {
		execSql("insert or replace into Storage values(?,?)", key, value);
	}

//Downloads

	/** GETs a path of the portal; an answer other than 200 throws. */
	static byte[] download(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
		// The timeouts are 10 s to connect and 20 s for each read.
		con.setConnectTimeout(10000);
		con.setReadTimeout(20000);
		try {
			// getResponseCode sends the request. Any code other than 200 throws before the body is
			// read.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " " + path);
			return BitmapUtils.readStream(con.getInputStream(), 4096);
		} finally {
			// Disconnected in every case, including after a throw.
			con.disconnect();
		}
	}

	private JSONObject downloadJson(String path) throws IOException, JSONException {
		return new JSONObject(new String(download(path), "UTF-8"));
	}

	/** The query of a guide request: its edition and days (epoch seconds, the end excluded). */
	private String query(DateRange range) {
		// Times go in epoch seconds, with the end made inclusive. For example, an end of
		// 86,400,000 ms gives to=86399. Without a range, only the edition is sent.
		return "?region=" + region + "&source=" + source + (range == null ? ""
				: "&from=" + range.getStart() / 1000 + "&to=" + (range.getEnd() - 1) / 1000);
	}

	/**
	 * The stored answer of path, when stored within maxAgeMinutes (0: of any age).
	 */
	public ApiResponse fetchResponse(String path, int maxAgeMinutes) {
		Cursor c = db.rawQuery("select data, timestamp from Responses where path=? and timestamp>=?", new String[] { path,
				String.valueOf(maxAgeMinutes > 0 ? System.currentTimeMillis() - BitmapUtils.toMillis(maxAgeMinutes) : 0) });
		try {
			if (!c.moveToFirst())
				return null;
			ApiResponse response = new ApiResponse();
			response.data = c.getBlob(0);
			response.timestamp = c.getLong(1);
			return response;
		} finally {
			c.close();
		}
	}

	/**
	 * Answers path off the UI thread: the stored answer when it is younger than maxAgeMinutes
	 * (0: always downloads), else a download, which is stored. The callback runs on the activity's
	 * UI thread.
	 */
	public void fetchAsync(final String path, final ApiCallback callback, final int maxAgeMinutes, final Activity activity) {
		new Thread("fetchAsync") {
			@Override
			public void run() {
				String text = null;
				Throwable error = null;
				try {
					// With 0 the stored answer is never read, so the path is always downloaded.
					ApiResponse stored = maxAgeMinutes > 0 ? fetchResponse(path, maxAgeMinutes) : null;
					byte[] data = stored != null ? stored.data : download(path);
					if (stored == null) {
						ContentValues values = new ContentValues();
						values.put("path", path);
						values.put("data", data);
						values.put("timestamp", System.currentTimeMillis());
						// Replace keeps a single row per path, always the latest answer.
						db.insertWithOnConflict("Responses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
					text = new String(data, "UTF-8");
				} catch (Throwable t) {
					error = t;
				}
				final String response = text;
				final Throwable failure = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failure == null)
							callback.onSuccess(response);
						else
							callback.onFailure(failure);
					}
				});
			}
		}.start();
	}

//Login

	/** The portal login as entered: config strings 0 (e-mail) and 1 (password), in Storage. */
	public void saveCredentials(String email, String password, Context ctx) {
		putStored("cred0", email);
		putStored("cred1", password);
	}

	/** Config string idx (0 e-mail, 1 password of the portal login); null when none is stored. */
	public String getConfigString(int idx, Context ctx) {
		return getStored("cred" + idx);
	}

//Channels

	/** The instance from channels when it is there (loaded), else one read from the table. */
	public Channel getChannel(int remoteId) {
		// The loaded instance comes first, so numbers set on it (position, tier) are seen by every
		// caller.
		for (Channel ch : channels)
			if (ch.remoteId == remoteId)
				return ch;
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
		// Relies on exactly one list flagged isDefault, or none; markCurrentList keeps that true.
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

	/** Downloads the channels and replaces the stored ones. */
	public void updateChannels() throws IOException, JSONException {
		JSONArray list = downloadJson("api/channels" + query(null)).getJSONArray("channels");
		// Deleting and inserting share one transaction. A JSON error rolls back and leaves the old
		// channels. A failed download never reaches here.
		db.beginTransaction();
		try {
			db.delete("Channels", null, null);
			for (int i = 0; i < list.length(); i++) {
				// The cast picks the Cursor constructor. The null cursor gives an empty channel
				// that parseJson fills.
				Channel ch = new Channel((Cursor) null);
				ch.parseJson(list.getJSONObject(i));
				// Skipped because name is "not null" in the table.
				if (ch.name == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("remoteId", ch.remoteId);
				values.put("name", ch.name);
				values.put("nameNoSpaces", ch.nameNoSpaces);
				values.put("logo", ch.logo);
				values.put("url", ch.url);
				values.put("category", ch.category);
				values.put("language", ch.language);
				values.put("hd", ch.isHd ? 1 : 0);
				db.insert("Channels", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

//Channel groups and lists

	/** The store's channels by name; getChannel answers these instances. Filled by init(). */
	public ArrayList<Channel> channels = new ArrayList<>();
	/** The list the main screen shows: the first list, flagged isDefault (-1: no list). */
	public int currentListId = -1;
	/** The lists in their order, the instances the screens show (null before loadLists). */
	private ArrayList<FavList> lists;

	/** Downloads the portal's channel groups and replaces the stored ones. */
	public void updateGroups() throws IOException, JSONException {
		JSONArray list = downloadJson("api/groups").getJSONArray("groups");
		db.beginTransaction();
		try {
			db.delete("ChannelGroups", null, null);
			for (int i = 0; i < list.length(); i++) {
				JSONObject g = list.getJSONObject(i);
				execSql("insert into ChannelGroups values(?,?,?)", String.valueOf(g.getInt("id")), g.getString("name"),
						g.getJSONArray("channels").join(","));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The groups, without their entries. */
	public List<ChannelGroup> getChannelGroups() {
		ArrayList<ChannelGroup> list = new ArrayList<>();
		Cursor c = db.rawQuery("select groupId, name from ChannelGroups order by groupId", null);
		try {
			while (c.moveToNext())
				list.add(new ChannelGroup(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** The group with its channels as entries. */
	public ChannelGroup getChannelGroup(int groupId) {
		Cursor c = db.rawQuery("select groupId, name, channels from ChannelGroups where groupId=?",
				new String[] { String.valueOf(groupId) });
		try {
			if (!c.moveToFirst())
				return null;
			ChannelGroup group = new ChannelGroup(c);
			// An empty string splits into one empty part, which is skipped.
			for (String id : c.getString(2).split(","))
				if (!id.isEmpty())
					group.entries.add(new GroupEntry(Integer.parseInt(id)));
			return group;
		} finally {
			c.close();
		}
	}

	/** A copy of the lists (removing while walking it is safe), null before loadLists. */
	public List<FavList> getLists() {
		return lists != null ? new ArrayList<>(lists) : null;
	}

	/** Reads the lists in their order, when forced or not read yet. */
	public void loadLists(boolean force, Context ctx) {
		if (lists != null && !force)
			return;
		ArrayList<FavList> read = new ArrayList<>();
		// listId breaks ties, so lists with equal positions still have a fixed order and a fixed
		// first list.
		Cursor c = db.rawQuery("select listId, listName, isDefault, position from FavLists order by position, listId", null);
		try {
			while (c.moveToNext())
				read.add(new FavList(c));
		} finally {
			c.close();
		}
		lists = read;
		markCurrentList();
	}

	/**
	 * The first list becomes the current one (isDefault), and the store's channels take their
	 * numbers in it as position (0: none).
	 */
	private void markCurrentList() {
		// The first list in position order is always the current one.
		currentListId = lists.isEmpty() ? -1 : lists.get(0).listId;
		for (FavList l : lists)
			l.isDefault = l.listId == currentListId;
		// (listId=?) evaluates to 1 or 0, so one statement flags the current list and clears all
		// others.
		execSql("update FavLists set isDefault=(listId=?)", String.valueOf(currentListId));
		// Reset first, so channels that left the list lose their old number.
		for (Channel ch : channels)
			ch.position = 0;
		// The join with Channels skips ids no longer stored, so getChannel below never returns
		// null.
		Cursor c = db.rawQuery("select f.channelId, f.tier from FavListChannels f join Channels c on c.remoteId=f.channelId"
				+ " where f.listId=?", new String[] { String.valueOf(currentListId) });
		try {
			while (c.moveToNext())
				getChannel(c.getInt(0)).position = c.getInt(1);
		} finally {
			c.close();
		}
	}

	public FavList getFavList(int listId) {
		loadLists(false, null);
		for (FavList l : lists)
			if (l.listId == listId)
				return l;
		return null;
	}

	public int nextListId() {
		// Gives 1 for the first list. It is always above every existing id.
		return (int) DatabaseUtils.longForQuery(db, "select ifnull(max(listId), 0) + 1 from FavLists", null);
	}

	public boolean isListNameFree(String name) {
		return DatabaseUtils.longForQuery(db, "select count(*) from FavLists where listName=?", new String[] { name }) == 0;
	}

	/** Stores a new list; without a position of its own it comes last. */
	public void addList(FavList list) {
		loadLists(false, null);
		// Positions start at 1, so size + 1 puts the list last.
		if (list.position <= 0)
			list.position = lists.size() + 1;
		// isDefault is not written here; markCurrentList sets it for all lists.
		execSql("insert or replace into FavLists (listId, listName, position) values(?,?,?)", String.valueOf(list.listId),
				list.listName, String.valueOf(list.position));
		lists.add(list);
		markCurrentList();
	}

	/** Drops the list and its channels. */
	public void deleteList(int listId) {
		execSql("delete from FavLists where listId=?", String.valueOf(listId));
		execSql("delete from FavListChannels where listId=?", String.valueOf(listId));
		// The rows are already deleted. loadLists does not read again when lists are loaded, so
		// the list is also removed from memory below.
		loadLists(false, null);
		for (FavList l : lists) {
			if (l.listId == listId) {
				lists.remove(l);
				// The break is required: removing during the for-each and then going on would
				// throw ConcurrentModificationException.
				break;
			}
		}
		markCurrentList();
	}

	/**
	 * Stores this order of the lists (positions from 1). The names are not written: the editor
	 * stores a new name itself (saveFavList).
	 */
	public void saveLists(ArrayList<FavList> ordered) {
		for (int i = 0; i < ordered.size(); i++) {
			ordered.get(i).position = i + 1;
			execSql("update FavLists set position=? where listId=?", String.valueOf(i + 1), String.valueOf(ordered.get(i).listId));
		}
		lists = new ArrayList<>(ordered);
		markCurrentList();
	}

	/** Stores the list's name, also on the instance the lists screen shows. */
	public void saveFavList(FavList list, Context ctx) {
		execSql("update FavLists set listName=? where listId=?", list.listName, String.valueOf(list.listId));
		FavList shown = getFavList(list.listId);
		if (shown != null)
			shown.listName = list.listName;
	}

	/** Without the extra of more lists, only the first list is kept. */
	public void applyFreeListLimit() {
		loadLists(false, null);
		// Always deletes the last list, so the first one, the current list, is the one kept.
		while (lists.size() > 1)
			deleteList(lists.get(lists.size() - 1).listId);
	}

	/**
	 * The list's channels (the store's instances) in the list's order; withTiers sets their
	 * numbers in the list (tier).
	 */
	public ArrayList<Channel> loadFavListChannels(int listId, boolean withTiers, boolean inOrder) {
		ArrayList<Channel> list = new ArrayList<>();
		// Channels no longer stored are skipped. The instances are the shared ones, so setting
		// tier changes them for every user.
		Cursor c = db.rawQuery("select f.channelId, f.tier from FavListChannels f join Channels c on c.remoteId=f.channelId"
				+ " where f.listId=? order by f.position", new String[] { String.valueOf(listId) });
		try {
			while (c.moveToNext()) {
				Channel ch = getChannel(c.getInt(0));
				if (withTiers)
					ch.tier = c.getInt(1);
				list.add(ch);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Replaces the list's channels by these, in this order. withTiers stores their numbers (tier);
	 * otherwise channels that stay keep the number stored for them.
	 */
	public void saveFavListChannels(ArrayList<Channel> chans, int listId, boolean withTiers) {
		String id = String.valueOf(listId);
		HashMap<Integer, Integer> stored = new HashMap<>();
		// The old tiers are read before the delete, so channels that stay can keep theirs.
		Cursor c = db.rawQuery("select channelId, tier from FavListChannels where listId=?", new String[] { id });
		try {
			while (c.moveToNext())
				stored.put(c.getInt(0), c.getInt(1));
		} finally {
			c.close();
		}
		db.beginTransaction();
		try {
			db.delete("FavListChannels", "listId=?", new String[] { id });
			for (int i = 0; i < chans.size(); i++) {
				Channel ch = chans.get(i);
				// A channel new to the list, without withTiers, gets tier 0.
				Integer tier = withTiers ? Integer.valueOf(ch.tier) : stored.get(ch.remoteId);
				execSql("insert or replace into FavListChannels values(?,?,?,?)", id, String.valueOf(ch.remoteId),
						String.valueOf(i), String.valueOf(tier != null ? tier : 0));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Stores the channels' positions (their remote-control numbers) as their numbers in the list. */
	public void storeChannelPositions(ArrayList<Channel> chans, int listId, boolean resetOthers) {
		// Only rows already in the list change. Channels not in it are ignored.
		for (Channel ch : chans)
			execSql("update FavListChannels set tier=? where listId=? and channelId=?", String.valueOf(ch.position),
					String.valueOf(listId), String.valueOf(ch.remoteId));
	}

//Emissions and broadcasts

	private static final String EMISE_QUERY = "select e.emissionId, e.startTime, e.endTime, e.channelId, e.broadcastId,"
			+ " e.episode, e.season, e.flags, b.broadcastId, b.title, b.genre, b.subtype"
			+ " from Emissions e left join Broadcasts b on b.broadcastId=e.broadcastId";

	/** The emissions an EMISE_QUERY finds, each with its broadcast when that is stored. */
	private ArrayList<Emise> readEmises(String where, List<String> args) {
		ArrayList<Emise> list = new ArrayList<>();
		Cursor c = db.rawQuery(EMISE_QUERY + where, args.toArray(new String[0]));
		try {
			while (c.moveToNext()) {
				Emise e = new Emise(c);
				// Thanks to the left join, column 8 is null when the broadcast is not stored.
				if (!c.isNull(8))
					e.broadcast = new Broadcast(c, 8);
				list.add(e);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** "?,?,?" for n values. */
	private static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		// For example, n 3 gives "?,?,?".
		for (int i = 0; i < n; i++)
			sb.append(i > 0 ? ",?" : "?");
		return sb.toString();
	}

	/**
	 * The stored programmes airing in the range on the channels (null: all), with their
	 * broadcasts, by channel and time; with genreIds only those of these genres. Each channel's
	 * emises are set to its own.
	 */
	public List<Emise> getProgrammes(DateRange range, List<Channel> channels, Collection<String> genreIds) {
		ArrayList<String> args = new ArrayList<>();
		args.add(String.valueOf(range.getStart()));
		args.add(String.valueOf(range.getEnd()));
		if (channels != null)
			for (Channel ch : channels)
				args.add(String.valueOf(ch.remoteId));
		// Overlap test: programmes that run over either edge of the range are included.
		ArrayList<Emise> list = readEmises(" where e.endTime>? and e.startTime<?"
				+ (channels != null ? " and e.channelId in (" + marks(channels.size()) + ")" : "")
				+ " order by e.channelId, e.startTime", args);
		// Walked backwards so removals do not shift the indices still to visit.
		if (genreIds != null && !genreIds.isEmpty())
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).broadcast == null || !genreIds.contains(list.get(i).broadcast.genre))
					list.remove(i);
		if (channels != null)
			for (Channel ch : channels) {
				ch.emises = new ArrayList<>();
				for (Emise e : list)
					if (e.channelId == ch.remoteId)
						ch.emises.add(e);
			}
		return list;
	}

	/**
	 * Downloads the programmes of the range (null: today) on the channels (remote ids separated
	 * by commas, null: all) in place of the stored ones, then fills the emises of channels (null:
	 * none) as getProgrammes does.
	 */
	public void downloadProgrammes(DateRange range, String channelIds, Collection<String> genreIds, List<Channel> channels)
			throws IOException, JSONException {
		if (range == null)
			range = new DateRange(1);
		JSONObject guide = downloadJson("api/emissions" + query(range) + (channelIds != null ? "&channels=" + channelIds : ""));
		ArrayList<String> args = new ArrayList<>();
		args.add(String.valueOf(range.getStart()));
		args.add(String.valueOf(range.getEnd()));
		if (channelIds != null)
			args.addAll(Arrays.asList(channelIds.split(",")));
		// storeGuide opens a nested transaction. The delete and the new rows commit together or
		// not at all.
		db.beginTransaction();
		try {
			db.delete("Emissions", "startTime>=? and startTime<?"
					+ (channelIds != null ? " and channelId in (" + marks(args.size() - 2) + ")" : ""), args.toArray(new String[0]));
			storeGuide(guide);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (channels != null)
			getProgrammes(range, channels, genreIds);
	}

	/**
	 * Stores the "emissions" and "programs" of a guide answer, in one transaction; returns the
	 * emissions stored, each with its broadcast.
	 */
	private ArrayList<Emise> storeGuide(JSONObject guide) throws JSONException {
		ArrayList<Emise> stored = new ArrayList<>();
		ArrayList<Broadcast> broadcasts = new ArrayList<>();
		db.beginTransaction();
		try {
			JSONArray emissions = guide.getJSONArray("emissions");
			for (int i = 0; i < emissions.length(); i++) {
				Emise e = new Emise(0, null);
				e.fillFromJson(emissions.getJSONObject(i));
				// Emissions without a broadcast are not stored or returned.
				if (e.broadcastId == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("emissionId", e.emissionId);
				values.put("startTime", e.startTime);
				values.put("endTime", e.endTime);
				values.put("channelId", e.channelId);
				values.put("broadcastId", e.broadcastId);
				values.put("episode", e.episodeNumber);
				values.put("season", e.seasonNumber);
				values.put("flags", e.flags);
				db.insertWithOnConflict("Emissions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				stored.add(e);
			}
			JSONArray programs = guide.getJSONArray("programs");
			for (int i = 0; i < programs.length(); i++) {
				Broadcast b = new Broadcast();
				b.readFromJson(programs.getJSONObject(i));
				// Programmes without a title are not stored or linked.
				if (b.title == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("broadcastId", b.broadcastId);
				values.put("title", b.title);
				values.put("genre", b.genre);
				values.put("subtype", b.subtype);
				db.insertWithOnConflict("Broadcasts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				broadcasts.add(b);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Linking happens in memory after the commit.
		Emise.linkBroadcasts(stored, broadcasts);
		return stored;
	}

	/** The stored emissions of the ids, with their broadcasts. */
	public List<Emise> getEmisesByIds(List<String> ids) {
		return readEmises(" where e.emissionId in (" + marks(ids.size()) + ")", ids);
	}

	/**
	 * The airings of a programme starting in the range, by time: downloaded first and stored; when
	 * the download fails, the stored ones.
	 */
	public List<Emise> loadEmisesInRange(DateRange range, String broadcastId) {
		try {
			storeGuide(downloadJson("api/programs/" + broadcastId + "/emissions" + query(range)));
		} catch (Exception e) {
		}
		return readEmises(" where e.broadcastId=? and e.startTime>=? and e.startTime<? order by e.startTime",
				Arrays.asList(broadcastId, String.valueOf(range.getStart()), String.valueOf(range.getEnd())));
	}

	/** All stored airings of a programme, by time. */
	public List<Emise> loadEmises(String broadcastId) {
		return readEmises(" where e.broadcastId=? order by e.startTime", Arrays.asList(broadcastId));
	}

	/** The programmes a phrase search found. */
	public static class SearchResponse {
		public ArrayList<Emise> results;
	}

	/**
	 * Asks the portal for the airings of the next days (getProgramDays) whose title holds the
	 * phrase, and stores them; they come by time, with their broadcasts. Null when the search
	 * fails.
	 */
	public SearchResponse findByPhrase(String phrase) {
		try {
			SearchResponse response = new SearchResponse();
			// The search covers getProgramDays days from the start of today.
			response.results = storeGuide(downloadJson("api/search" + query(new DateRange(0, AppClass.getProgramDays(), 0))
					+ "&q=" + URLEncoder.encode(phrase, "UTF-8")));
			Collections.sort(response.results, new Comparator<Emise>() {
				@Override
				public int compare(Emise a, Emise b) {
					return Long.compare(a.startTime, b.startTime);
				}
			});
			return response;
		} catch (Exception e) {
			return null;
		}
	}

	/** The stored airings not over at now whose title holds the phrase, by time. */
	public ArrayList<Emise> findUpcomingByPhrase(String phrase, long now) {
		return readEmises(" where e.endTime>? and b.title like ? order by e.startTime",
				Arrays.asList(String.valueOf(now), "%" + phrase + "%"));
	}

	public Emise getEmise(String emissionId) {
		List<Emise> found = getEmisesByIds(Collections.singletonList(emissionId));
		return found.isEmpty() ? null : found.get(0);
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

	/**
	 * Downloads the detail of one episode (0/0: of the programme) with its people and photos,
	 * stores it in place of an older one and returns it as getBroadcastDetail does.
	 */
	public BroadcastDetail downloadBroadcastDetail(String broadcastId, int episode, int season) throws IOException, JSONException {
		JSONObject json = downloadJson(getBroadcastPath(broadcastId, episode, season));
		ContentValues values = new ContentValues();
		values.put("broadcastId", broadcastId);
		// optString gives "" when the programme has no title.
		values.put("title", json.getJSONObject("program").optString("title"));
		values.put("json", json.toString());
		values.put("episode", episode);
		values.put("season", season);
		db.insertWithOnConflict("BroadcastDetails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return getBroadcastDetail(broadcastId, episode, season);
	}

	public String getGenreName(String genreId) {
		return queryString("select genreName from Genres where genreId=?", genreId);
	}

	/** The detail's photo (the episode's first) at the size the app shows, null when it has none. */
	public String getPhotoKey(BroadcastDetail detail) {
		String url = detail.getPhotoUrl();
		// "$size$" in the address is replaced by the width the app shows, 360.
		return url != null ? url.replace("$size$", "360") : null;
	}

	/** The API path of a programme's episode (0/0: of the programme), ending with "/". */
	public String getBroadcastPath(String broadcastId, int episode, int season) {
		return "api/programs/" + broadcastId + "/" + episode + "/" + season + "/";
	}

//Genres and rubrics

	/** Downloads the genres (the portal's categories) and replaces the stored ones. */
	public void updateCategories() throws IOException, JSONException {
		JSONArray list = downloadJson("api/genres").getJSONArray("genres");
		db.beginTransaction();
		try {
			db.delete("Genres", null, null);
			for (int i = 0; i < list.length(); i++) {
				Genre g = new Genre(null);
				g.fillFromJson(list.getJSONObject(i));
				ContentValues values = new ContentValues();
				values.put("genreId", g.genreId);
				values.put("genreName", g.genreName);
				values.put("color", g.color);
				db.insert("Genres", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Dropped so the next getGenres reads the new rows.
		genres = null;
	}

	/** Reads all stored genres by name into memory, for getGenres (callers pass no ids). */
	public void loadGenres(Collection<String> ids) {
		ArrayList<Genre> list = new ArrayList<>();
		Cursor c = db.rawQuery("select genreId, genreName, color from Genres", null);
		try {
			while (c.moveToNext())
				list.add(new Genre(c));
		} finally {
			c.close();
		}
		Collections.sort(list);
		genres = list;
	}

	public Collection<Genre> getGenres() {
		if (genres == null)
			loadGenres(null);
		return genres;
	}

	/** The genre's colour, transparent when it has none. */
	public int getGenreColor(Genre genre) {
		try {
			// parseColor throws for a null or malformed colour, which gives transparent.
			return Color.parseColor(genre.color);
		} catch (Exception e) {
			return Color.TRANSPARENT;
		}
	}

	/** Downloads the rubrics ({id, name, genres}) into memory; storeRubrics stores them. */
	public void updateRubrics() throws IOException, JSONException {
		rubrics = downloadJson("api/rubrics").getJSONArray("rubrics");
	}

	/** The rubrics updateRubrics downloaded. */
	public JSONArray getRubrics() {
		return rubrics;
	}

	public boolean hasRubrics() {
		return DatabaseUtils.queryNumEntries(db, "Rubrics") > 0;
	}

	/** Replaces the stored rubrics. */
	public void storeRubrics(JSONArray list) throws JSONException {
		db.beginTransaction();
		try {
			db.delete("Rubrics", null, null);
			for (int i = 0; i < list.length(); i++) {
				JSONObject r = list.getJSONObject(i);
				JSONArray ids = r.getJSONArray("genres");
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < ids.length(); j++)
					sb.append(j > 0 ? "," : "").append(ids.getString(j));
				ContentValues values = new ContentValues();
				values.put("rubricId", r.getInt("id"));
				values.put("name", r.getString("name"));
				values.put("genres", sb.toString());
				db.insert("Rubrics", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The stored counts of programmes per rubric and day of the range ({rubric, date, count}),
	 * the counts of none only withEmpty.
	 */
	public Collection<JSONObject> getRubricCounters(DateRange range, boolean withEmpty) {
		ArrayList<JSONObject> list = new ArrayList<>();
		Cursor c = db.rawQuery("select rubricId, day, count from RubricCounters where day>=? and day<?"
				+ (withEmpty ? "" : " and count>0") + " order by day, rubricId",
				new String[] { formatDay(range.getStart()), formatDay(range.getEnd()) });
		try {
			while (c.moveToNext())
				list.add(new JSONObject().put("rubric", c.getInt(0)).put("date", c.getString(1)).put("count", c.getInt(2)));
		} catch (JSONException e) {
		} finally {
			c.close();
		}
		return list;
	}

	/** Downloads and stores the rubric counts of the range, the counts of none only withEmpty. */
	public void downloadRubricCounters(DateRange range, boolean withEmpty) throws IOException, JSONException {
		JSONArray list = downloadJson("api/rubrics/counters" + query(range)).getJSONArray("counters");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (withEmpty || o.getInt("count") > 0)
				execSql("insert or replace into RubricCounters values(?,?,?)",
						o.getString("rubric"), o.getString("date"), o.getString("count"));
		}
	}

	/** The API's day (yyyy-MM-dd) of a time, in the zone the app shows. */
	private static String formatDay(long time) {
		Calendar cal = BitmapUtils.toCalendar(time);
		// Calendar months count from 0, hence the + 1. Zero padding keeps text order equal to date
		// order.
		return String.format(Locale.US, "%04d-%02d-%02d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

//Hits

	/**
	 * Downloads the hits of the range with their programmes in place of the stored ones. A hit's
	 * day is the start of its emission.
	 */
	private void downloadHits(DateRange range) throws IOException, JSONException {
		JSONObject answer = downloadJson("api/hits" + query(range));
		JSONArray hits = answer.getJSONArray("hits");
		db.beginTransaction();
		try {
			// Stored first, so getEmise below finds each hit's emission.
			storeGuide(answer);
			db.delete("Hits", "day>=? and day<?",
					new String[] { String.valueOf(range.getStart()), String.valueOf(range.getEnd()) });
			for (int i = 0; i < hits.length(); i++) {
				DailyHit hit = new DailyHit(i, null);
				hit.fillFromJson(hits.getJSONObject(i), answer);
				Emise e = getEmise(hit.emissionId);
				// A hit whose emission is not stored is skipped.
				if (e == null)
					continue;
				ContentValues values = new ContentValues();
				values.put("hitId", hit.hitId);
				values.put("day", e.startTime);
				values.put("position", i);
				values.put("photoId", hit.photoId);
				values.put("photoUrl", hit.photoUrl);
				values.put("emissionId", hit.emissionId);
				// programName holds the broadcast id, which hitTitles and isHit compare against.
				values.put("programName", e.broadcastId);
				db.insertWithOnConflict("Hits", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The stored hits of the range, linked to their emise, broadcast and channel; with linkedOnly
	 * only those where all three were found.
	 */
	public List<DailyHit> getHits(DateRange range, boolean linkedOnly) {
		ArrayList<DailyHit> hits = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		Cursor c = db.rawQuery("select hitId, day, position, photoId, photoUrl, emissionId, programName from Hits"
				+ " where day>=? and day<? order by day, position",
				new String[] { String.valueOf(range.getStart()), String.valueOf(range.getEnd()) });
		try {
			while (c.moveToNext()) {
				DailyHit hit = new DailyHit(c);
				hits.add(hit);
				ids.add(hit.emissionId);
			}
		} finally {
			c.close();
		}
		List<Emise> emises = getEmisesByIds(ids);
		ArrayList<Broadcast> broadcasts = new ArrayList<>();
		for (Emise e : emises)
			if (e.broadcast != null)
				broadcasts.add(e.broadcast);
		List<Channel> channels = getChannels(false);
		// Walked backwards so removals keep the remaining indices valid.
		for (int i = hits.size() - 1; i >= 0; i--) {
			hits.get(i).link(emises, broadcasts, channels);
			if (linkedOnly && !hits.get(i).isLinked())
				hits.remove(i);
		}
		return hits;
	}

	/** Is the programme one of today's hits? */
	public boolean isHit(String broadcastId) {
		return hitTitles.contains(broadcastId);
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
		// Reschedules what is left, which also drops the removed reminders.
		new Alarm().scheduleAlarm(AppClass.instance, getAlarms(false));
	}

	/**
	 * Stores the reminder of an emission (in place of an earlier one) minutes before its start and
	 * schedules the reminders. The notification names the programme (the detail's title when
	 * given), its channel and the channel's number on the remote in the default list.
	 */
	public void addAlarm(Emise emise, int minutes, BroadcastDetail detail) {
		String title = detail != null && !BitmapUtils.isEmpty(detail.title) ? detail.title
				: emise.broadcast != null ? emise.getBroadcastName() : emise.title;
		Channel channel = getChannel(emise.channelId);
		int number = 0;
		// The channel's tier in the default list. It is 0 when the channel is not in that list.
		Cursor c = db.rawQuery("select f.tier from FavListChannels f join FavLists l on l.listId=f.listId"
				+ " where l.isDefault=1 and f.channelId=?", new String[] { String.valueOf(emise.channelId) });
		try {
			if (c.moveToFirst())
				number = c.getInt(0);
		} finally {
			c.close();
		}
		// Deleted first, so an emission always has at most one reminder.
		db.delete("Alarms", "emissionId=?", new String[] { emise.emissionId });
		ContentValues values = new ContentValues();
		values.put("emissionId", emise.emissionId);
		values.put("title", title);
		values.put("channelName", channel != null ? channel.name : "");
		values.put("number", number);
		values.put("startTime", emise.startTime);
		// For example, a start at 20:00 with 10 minutes alarms at 19:50, which is the start minus
		// 600,000 ms.
		values.put("alarmTime", emise.startTime - BitmapUtils.toMillis(minutes));
		db.insert("Alarms", null, values);
		new Alarm().scheduleAlarm(AppClass.instance, getAlarms(false));
	}

	/** The ids of the emissions that have a reminder. */
	public List<String> getAlarmEmiseIds() {
		ArrayList<String> ids = new ArrayList<>();
		Cursor c = db.rawQuery("select distinct emissionId from Alarms", null);
		try {
			while (c.moveToNext())
				ids.add(c.getString(0));
		} finally {
			c.close();
		}
		return ids;
	}

//Articles

	/**
	 * Downloads the portal's articles, newest first, and stores them in place of the ones stored
	 * before.
	 */
	public ArrayList<Article> downloadArticles() throws IOException, JSONException {
		JSONArray list = downloadJson("api/articles").getJSONArray("articles");
		ArrayList<Article> articles = new ArrayList<>();
		db.beginTransaction();
		try {
			// All articles are replaced in one transaction. A JSON error keeps the old ones.
			db.delete("Articles", null, null);
			for (int i = 0; i < list.length(); i++)
				articles.add(storeArticle(list.getJSONObject(i)));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return articles;
	}

	/** The stored article, else downloaded and stored; a failed download throws. */
	public Article getArticle(int articleId) throws IOException, JSONException {
		Cursor c = db.rawQuery("select articleId, published, json from Articles where articleId=?",
				new String[] { String.valueOf(articleId) });
		try {
			if (c.moveToFirst())
				return new Article(c);
		} finally {
			c.close();
		}
		// Reached only when no row was found. The cursor is already closed by then.
		return storeArticle(downloadJson("api/articles/" + articleId));
	}

	/** Stores one article answer ({"article":{..},"photos":[..]}) as it came. */
	private Article storeArticle(JSONObject answer) {
		Article article = new Article(null);
		// The whole answer is kept as json, and Article is read back from it.
		article.parseArticle(answer, answer.toString());
		ContentValues values = new ContentValues();
		values.put("articleId", article.articleId);
		values.put("published", article.publishedMillis);
		values.put("json", article.json);
		db.insertWithOnConflict("Articles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return article;
	}

//Images

	/**
	 * The cached bytes of an image stored at or after newerThan (0: any age).
	 */
	public byte[] getCachedImage(String url, long newerThan) {
		// "cache." names the attached image file (AppDbHelper.attachDatabase).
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
		String stamp = queryString("select timestamp from cache.Images where url=?", url);
		return stamp != null ? Long.parseLong(stamp) : 0L;
	}

	/** The row of the image of url in the cache, 0 if it is not stored. */
	public long getImageId(String url) {
		// rowid is SQLite's own row number, which is never 0 for a stored row.
		String row = queryString("select rowid from cache.Images where url=?", url);
		return row != null ? Long.parseLong(row) : 0L;
	}

	/** The url of the image stored under id. */
	public String getImageUrl(String id) {
		return queryString("select url from cache.Images where id=?", id);
	}
}
