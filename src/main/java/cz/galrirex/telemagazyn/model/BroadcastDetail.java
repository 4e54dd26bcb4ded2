/*
 * Full broadcast detail built from a JSON document with a "program" object and optional "episode",
 * "photos", "people" and "review" objects. parseProgram is the central parser. The cursor and
 * Parcel constructors both feed it, and a parcel carries the whole JSON as a string alongside a
 * few scalars and the Emise. Getters prefer episode values over program values and fall back to
 * the Emise for photo and duration. People are resolved in two steps: a map from person id to
 * person object, then role arrays under program.people turned into named CastMember lists.
 */
package cz.galrirex.telemagazyn.model;

import android.app.Activity;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cz.galrirex.telemagazyn.AppClass;
import cz.galrirex.telemagazyn.BitmapUtils;
import cz.galrirex.telemagazyn.Database;
import cz.galrirex.telemagazyn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details, people, description and images for a broadcast
 */
public class BroadcastDetail extends BaseModel implements Parcelable {
	public String subtitle;
	public String originalTitle;
	public String originalSubtitle;
	public String country;
	public String year;
	public String age;
	public int rating;
	public String url;
	public String photoKey;
	public String photoUrl;
	public String longText;
	public String mediumText;
	public String shortText;
	public String subtype;
	public Emise emise;
	public String broadcastId;
	public String title;
	public String genre;
	public int status;
	public int kind;
	public JSONObject json;

	public JSONObject episode;
	public JSONObject program;

	public HashMap<String, JSONObject> people;
	public ArrayList<CastMember> directors;
	public ArrayList<CastMember> actors;
	public ArrayList<CastMember> writers;
	public ArrayList<CastMember> dubbers;

	/** If program is part of series. */
	public String episodeTitle;
	public String episodeOriginalTitle;
	public String episodePhotoKey;
	public String episodePhotoUrl;
	public String episodeLongText;
	public String episodeMediumText;
	public String episodeShortText;

	/**
	 * Sets only the basics and does not call parseProgram, so texts, people and photos stay null
	 * until it is called.
	 */
	public BroadcastDetail(Broadcast broadcast, Emise emise) {
		this.broadcastId = broadcast.broadcastId;
		this.emise = emise;
		this.title = broadcast.title;
		this.genre = broadcast.genre;
	}

	/**
	 * Cursor columns are 0 id, 1 kind, 2 status, 3 title and 4 JSON. Invalid JSON throws
	 * JSONException to the caller. parseProgram then overwrites title and broadcastId from the
	 * program object.
	 */
	public BroadcastDetail(Cursor cursor) throws JSONException {
		if (cursor != null) {
			broadcastId = cursor.getString(0);
			kind = cursor.getInt(1);
			status = cursor.getInt(2);
			title = cursor.getString(3);
			this.parseProgram(new JSONObject(cursor.getString(4)));
		}
	}

	/**
	 * These helpers read from program, so they only work once parseProgram has assigned it. Unlike
	 * optString, they return null for a missing key.
	 */
	private JSONObject optObject(String key) throws JSONException {
		return program.has(key) ? program.getJSONObject(key) : null;
	}

	private JSONArray optArray(String key) throws JSONException {
		return program.has(key) ? program.getJSONArray(key) : null;
	}

	private String optStringOrNull(String key) throws JSONException {
		return program.has(key) ? program.getString(key) : null;
	}

	/**
	 * Returns null when the id is not in the people map or has no "name". Callers drop cast
	 * members whose name is null.
	 */
	private String getPersonName(String personId) {
		try {
			JSONObject person = people.get(personId);
			return person.getString("name");
		} catch (Exception e) {
			return null;
		}        
	}

	private boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	/** Has the text more than 15 characters? */
	private boolean isLongEnough(String text) {
		// The threshold is strict: a 15-character text is not long enough, a 16-character one is.
		return text != null && text.length() > 15;
	}

	/**
	 * Only episode texts count here; program texts are handled in getDescription.
	 */
	public boolean hasLongDescription() {
		return isLongEnough(episodeLongText) || isLongEnough(episodeMediumText);
	}

	/**
	 * Returns false when emise is null, because the exception is caught.
	 */
	public boolean isEpisode() {
		try {
			return emise.hasEpisodeOrSeason();
		} catch (Exception e) {
			return false;
		}
	}

	public void parseProgram(JSONObject data) {
		try {
			this.json = data;
			program = data.getJSONObject("program");
			// Cleared so that data without "episode" leaves no episode object from an earlier
			// parse.
			episode = null;

			if (data.has("episode")) {
				episode = data.getJSONObject("episode");
				episodeTitle = episode.optString("title");
				episodeOriginalTitle = episode.optString("originalTitle");
				episodeLongText = episode.optString("longText");
				episodeShortText = episode.optString("shortText");
				episodeMediumText = episode.optString("mediumText");
				episodePhotoKey = episode.optString("photo");
			}

			// Replaces the id passed in; it becomes null when the program has no "id".
			this.broadcastId = optStringOrNull("id");
			title = program.optString("title");
			subtitle = program.optString("subtitle");
			originalTitle = program.optString("originalTitle");
			originalSubtitle = program.optString("originalSubtitle");
			country = program.optString("country");
			year = program.optString("year");
			age = program.optString("age");
			program.optString("duration");
			// A missing program rating gives -1. Any value below 1 defers to review.rating, so a
			// program rating of 0 with a review rating of 4 yields 4.
			rating = program.optInt("rating", -1);
			if (rating < 1) {
				try {
					JSONObject review = data.optJSONObject("review");
					if (review != null) {
						rating = review.optInt("rating", -1);
					}
				} catch (Exception e) {
				}
			}

			optArray("genres");
			genre = optStringOrNull("genre");
			subtype = optStringOrNull("subtype");
			url = optStringOrNull("url");
			shortText = optStringOrNull("shortText");
			mediumText = optStringOrNull("mediumText");
			longText = optStringOrNull("longText");
			// "photos" is an object keyed by photo id. Any missing level throws inside the inner
			// try, and photoUrl stays unchanged.
			photoKey = program.optString("photo");
			if (photoKey != null) {
				try {
					JSONObject photos = data.getJSONObject("photos");
					JSONObject photo = photos.getJSONObject(photoKey);
					this.photoUrl = photo.getString("url");
				} catch (Exception e) { //ignore
				}
			}

			// episodePhotoKey stays null unless an episode was parsed in this or an earlier call.
			if (episodePhotoKey != null) {
				try {
					JSONObject photos = data.getJSONObject("photos");
					JSONObject photo = photos.getJSONObject(episodePhotoKey);
					this.episodePhotoUrl = photo.getString("url");
				} catch (Exception e) { //ignore
				}
			}

			// Builds the id-to-person map from the top-level "people". It must exist before the
			// role arrays below are resolved through getPersonName.
			people = new HashMap<>();
			if (data.has("people")) {
				JSONObject peopleData = data.getJSONObject("people");
				for (Iterator<String> it = peopleData.keys(); it.hasNext();) {
					String key = it.next();
					JSONObject person = peopleData.getJSONObject(key);
					this.people.put(key, person);
				}
			}

			// program.people holds the role arrays "act", "dub", "dir" and "wrt". Each entry
			// becomes a CastMember named through the map above, and entries without a resolvable
			// name are skipped. A role list stays null when its key is absent.
			JSONObject people = optObject("people");
			if (people != null) {
				if (people.has("act")) {
					JSONArray actors = people.getJSONArray("act");
					this.actors = new ArrayList<>();
					for (int i = 0; i < actors.length(); i++) {
						JSONObject actor = actors.getJSONObject(i);
						CastMember cast = new CastMember(actor);
						cast.name = getPersonName(cast.personId) ;
						cast.role = CastMember.Role.act ;
						if (cast.name != null)
							this.actors.add(cast);
					}
				}

				if (people.has("dub")) {
					JSONArray dubbers = people.getJSONArray("dub");
					this.dubbers = new ArrayList<>();
					for (int i = 0; i < dubbers.length(); i++) {
						JSONObject dubber = dubbers.getJSONObject(i);
						CastMember cast = new CastMember(dubber);
						cast.name = getPersonName(cast.personId) ;
						cast.role = CastMember.Role.dub ;
						if (cast.name != null)
							this.dubbers.add(cast);
					}
				}

				if (people.has("dir")) {
					JSONArray directors = people.getJSONArray("dir");
					this.directors = new ArrayList<>();
					for (int i = 0; i < directors.length(); i++) {
						JSONObject director = directors.getJSONObject(i);
						CastMember cast = new CastMember(director);
						cast.name = getPersonName(cast.personId) ;
						cast.role = CastMember.Role.dir ;
						if (cast.name != null)
							this.directors.add(cast);
					}
				}

				if (people.has("wrt")) {
					JSONArray writers = people.getJSONArray("wrt");
					this.writers = new ArrayList<>();
					for (int i = 0; i < writers.length(); i++) {
						JSONObject writer = writers.getJSONObject(i);
						CastMember cast = new CastMember(writer);
						cast.name = getPersonName(cast.personId) ;
						cast.role = CastMember.Role.wrt ;
						if (cast.name != null)
							this.writers.add(cast);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Concatenates actors, writers, directors and dubbers in that order. Missing groups are
	 * skipped, so the result may be empty but is never null.
	 */
	public ArrayList<CastMember> getAllPeople() {
		ArrayList<CastMember> res = new ArrayList<>();
		if (this.actors != null) {
			res.addAll(this.actors);
		}
		if (this.writers != null) {
			res.addAll(this.writers);
		}
		if (this.directors != null) {
			res.addAll(this.directors);
		}
		if (this.dubbers != null) {
			res.addAll(this.dubbers);
		}
		return res;
	}

	/**
	 * A year counts only when longer than 2 characters. For example, country "USA", year "1999"
	 * and duration D give "USA 1999, D", while no country and a year of "99" give just D. Duration
	 * is "" without an emise.
	 */
	public String getInfoLine() {
		String duration = getDurationText();
		boolean hasYear = year != null && year.length() > 2;
		if (country != null && country.length() > 0) {
			return hasYear
					? String.format("%s %s, %s", country, year, duration)
					: String.format("%s, %s", country, duration);
		} else {
			return hasYear
					? String.format("%s, %s", year, duration)
					: duration;
		}
	}

	public CharSequence getInfoText() {
		return getInfoLine();
	}

	/**
	 * Priority order: episode long or medium text (unless a series summary is requested), then
	 * program longText, then mediumText, then "".
	 */
	public String getDescription(boolean isSeriesSummary) {
		return !isSeriesSummary && hasLongDescription() ? getLongDescription()
				: isLongEnough(longText) ? longText
				: isLongEnough(mediumText) ? mediumText : "";
	}

	public String getLongDescription() {
		return isLongEnough(episodeLongText) ? episodeLongText
				: isLongEnough(episodeMediumText) ? episodeMediumText
				: "";
	}

	/**
	 * Returns null when the list is null or the index is out of range, since the exception is
	 * caught.
	 */
	public CastMember getDirector(int index) {
		try {
			return directors.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	public int getDirectorCount() {
		return directors != null ? directors.size() : 0;
	}

	/**
	 * Takes the chosen photo URL through AppClass.fixUrl and replaces the "$size$" placeholder
	 * with "360".
	 */
	public String getImageUrl() {
		return AppClass.fixUrl(getPhotoUrl()).replace("$size$", "360");
	}

	/**
	 * Precedence is episode photo, program photo, the emise's photo, then null.
	 */
	public String getPhotoUrl() {
		return episodePhotoUrl != null ? episodePhotoUrl : photoUrl != null ? photoUrl : emise != null ? emise.getPhotoUrl() : null;
	}

	/**
	 * The brief text is added after a blank line only when BitmapUtils.isEmpty reports it
	 * non-empty.
	 */
	public String getShareText(String channelName) {
		String desc = getBriefText();
		return BitmapUtils.isEmpty(desc)
				? channelName + ", " + getInfoLine()
				: channelName + ", " + getInfoLine() + "\n\n" + desc;
	}

	public String getDurationText() {
		if (emise == null) return "";
		return emise.formatDuration();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Each non-empty field adds "<br><b>label</b>: value". Only the first director is shown. The
	 * duration line is always appended, even when its text is empty.
	 */
	public String getDetailsHtml(Activity activity, boolean lite) {
		StringBuffer sb = new StringBuffer();
		if (isNotEmpty(originalTitle)) {
			sb.append("<br><b>").append(activity.getString(R.string.broadd_t_origtitle)).append("</b>").append(':').append(' ').
					append(originalTitle);
		}

		if (isNotEmpty(originalSubtitle)) {
			sb.append("<br><b>").append(activity.getString(R.string.broadd_t_origsubtitle)).append("</b>").append(':').append(' ').
					append(originalSubtitle);
		}

		if (isNotEmpty(episodeOriginalTitle)) {
			sb.append("<br><b>").append(activity.getString(R.string.broadd_t_origtitle_s)).append("</b>").append(':').append(' ').
					append(episodeOriginalTitle);
		}

		if (isNotEmpty(country)) {
			sb.append("<br><b>").append(activity.getString(R.string.kraj_produkcji)).append("</b>").append(':').append(' ').append(country);
		}

		if (isNotEmpty(year)) {
			sb.append("<br><b>").append(activity.getString(R.string.rok_produkcji_)).append("</b>").append(':').append(' ').append(year);
		}

		if (getDirectorCount() > 0) {
			CastMember director = getDirector(0);
			if (director != null) {
				sb.append("<br><b>").append(activity.getString(R.string.director)).append("</b>").append(':').append(' ').append(director.name);
			}
		}

		sb.append("<br><b>").append(activity.getString(R.string.czas_trwania_)).append("</b>").append(':').append(' ').append(getDurationText());

		return sb.toString();
	}

	public String getBriefText() {
		// A non-null episode short text wins over the program short text.
		return episodeShortText != null ? episodeShortText : shortText;
	}

	public boolean hasUrl() {
		return url != null && url.length() > 0;
	}

	/**
	 * Uses the trimmed episode short text unless a series overview is requested or that text is
	 * empty; otherwise the trimmed program short text. Returns "" when neither is available.
	 */
	public String getShortDescription(Activity activity, boolean isSeriesOverview) {
		StringBuffer sb = new StringBuffer();
		if (!isSeriesOverview && isNotEmpty(episodeShortText)) {
			sb.append(episodeShortText.trim());
		} else if (isNotEmpty(shortText)) {
			sb.append(shortText.trim());
		}
		return sb.toString();
	}

	/**
	 * Resolution order is own subtype, then emise.broadcast.subtype (which may itself be null).
	 * Only when that access throws, because emise or its broadcast is null, does it fall back to
	 * the database genre name, and to "-" if that lookup fails.
	 */
	public String getDisplayType(Database db) {
		String sub = subtype;
		if (sub != null) return sub;
		try {
			return emise.broadcast.subtype;
		} catch (Exception e) {
			try {
				sub = db.getGenreName(genre);
			} catch (Exception e2) {
				sub = "-";
			}
		}
		return sub;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor. The JSON goes as a string, with "{}"
		// when absent.
		dest.writeString(broadcastId);
		dest.writeString(title);
		dest.writeString(genre);
		dest.writeInt(status);
		dest.writeInt(kind);
		dest.writeParcelable(emise, flags);
		dest.writeString(json != null ? json.toString() : "{}");
	}

	protected BroadcastDetail(Parcel in) {
		broadcastId = in.readString();
		title = in.readString();
		genre = in.readString();
		status = in.readInt();
		kind = in.readInt();
		emise = in.readParcelable(Emise.class.getClassLoader());
		String json = in.readString();
		// "{}" has length 2 and is skipped. Longer strings are reparsed, which restores every
		// field that was not parceled directly.
		if (json.length() > 2) {
			try {
				parseProgram(new JSONObject(json));
			} catch (Exception e) {
			}
		}
	}

	public static final Creator<BroadcastDetail> CREATOR = new Creator<BroadcastDetail>() {
		@Override
		public BroadcastDetail createFromParcel(Parcel in) {
			return new BroadcastDetail(in);
		}

		@Override
		public BroadcastDetail[] newArray(int size) {
			return new BroadcastDetail[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
