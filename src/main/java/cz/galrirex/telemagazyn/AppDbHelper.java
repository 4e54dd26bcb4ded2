package cz.galrirex.telemagazyn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database "tlm.db" and creates its tables. The image cache lives in its own
 * file, attached to the connection as "cache", so it can be thrown away on its own.
 */
public class AppDbHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "tlm.db";
	static final String CACHE_NAME = "tlm_images.db";
	static final int DB_VERSION = 1;

	private final Context context;

	public AppDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Column order of each table matches the model cursor constructors that read it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Storage is a key/value table; Database keeps "updated", "region", "source", "cred0" and
		// "cred1" in it, each key at most once.
		db.execSQL("create table Storage (key text primary key, value text)");
		db.execSQL("create table Channels (remoteId integer primary key, name text not null, nameNoSpaces text,"
				+ " logo text, url text, category text, language text, hd integer default 0)");
		db.execSQL("create table Emissions (emissionId text primary key, startTime integer, endTime integer,"
				+ " channelId integer, broadcastId text, episode integer default 0, season integer default 0,"
				+ " flags integer default 0)");
		// Serves the guide reads, which filter and order emissions by channel and then by start
		// time.
		db.execSQL("create index EmissionsByTime on Emissions (channelId, startTime)");
		db.execSQL("create table Broadcasts (broadcastId text primary key, title text, genre text, subtype text)");
		// One row per episode. Episode 0 with season 0 is the programme itself.
		// downloadBroadcastDetail replaces rows by this key.
		db.execSQL("create table BroadcastDetails (broadcastId text, kind integer, status integer, title text,"
				+ " json text, episode integer default 0, season integer default 0,"
				+ " primary key (broadcastId, episode, season))");
		db.execSQL("create table Hits (hitId text primary key, day integer, position integer, photoId text,"
				+ " photoUrl text, emissionId text, programName text)");
		db.execSQL("create table Genres (genreId text primary key, genreName text, color text)");
		db.execSQL("create table Rubrics (rubricId integer primary key, name text, genres text)");
		// Day is the API's "yyyy-MM-dd" text. Its fixed width keeps text order equal to date
		// order, so the range query can compare strings.
		db.execSQL("create table RubricCounters (rubricId integer, day text, count integer, primary key (rubricId, day))");
		db.execSQL("create table Responses (path text primary key, data blob, timestamp integer)");
		db.execSQL("create table ChannelGroups (groupId integer primary key, name text, channels text)");
		db.execSQL("create table FavLists (listId integer primary key, listName text, isDefault integer default 0,"
				+ " position integer default 0)");
		db.execSQL("create table FavListChannels (listId integer, channelId integer, position integer, tier integer,"
				+ " primary key (listId, channelId))");
		db.execSQL("create table Articles (articleId integer primary key, published integer, json text)");
		// The id is generated and only used to delete a single reminder. Reminders are otherwise
		// found by emissionId.
		db.execSQL("create table Alarms (id integer primary key autoincrement, emissionId text, title text,"
				+ " channelName text, number integer default 0, startTime integer, alarmTime integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}

	/**
	 * Attaches the image cache file to an open connection and makes sure its table exists. A null
	 * connection (opening failed) is left alone.
	 */
	public void attachDatabase(SQLiteDatabase db) {
		if (db == null)
			return;
		// An attachment lasts only as long as its connection, so every newly opened connection
		// must call this before any query names "cache.". The file path goes in as a bound
		// argument.
		db.execSQL("attach database ? as cache", new Object[] { context.getDatabasePath(CACHE_NAME).getPath() });
		// "if not exists" because the cache file may be new, or deleted while the main database
		// stays.
		db.execSQL("create table if not exists cache.Images (url text primary key, id text, data blob, timestamp integer)");
	}
}
