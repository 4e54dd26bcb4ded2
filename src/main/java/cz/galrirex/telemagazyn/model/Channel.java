/*
 * One TV channel with its metadata and an optional list of Emise entries. It can be filled from a
 * cursor, from JSON via parseJson, by copy, or from a Parcel. The lookup methods walk the emise
 * list to find the entry airing or upcoming at a time, entries matching genres, and whether the
 * schedule covers a date range. Most of them catch exceptions and return null, false or a fallback
 * instead of failing.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cz.galrirex.telemagazyn.BitmapUtils;
import cz.galrirex.telemagazyn.Database;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * One TV channel
 */
public class Channel extends BaseModel implements Comparable<Channel>, Parcelable {
	public int channelId;
	public int remoteId;	
	public String code;
	public String name;
	public String searchName;
	public int position;
	public int group; 		
	public int tier;
	public int level;
	public String category;
	public String language;
	public String url;
	public String logo;
	public boolean isEnabled;
	public boolean isHd;
	public String nameNoSpaces;
	public ArrayList<Emise> emises;
	public String label;

	public Channel(String code, String label) {
		this.code = code;
		this.label = label;
	}
	
	public Channel(int id) {
		this.channelId = id;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Column 7 counts as HD only when it equals 1. name must be non-null because it is lowercased.
     * A null cursor yields an empty instance, which copy relies on.
     */
    public Channel(Cursor cursor) {
		if (cursor != null) {
			remoteId = cursor.getInt(0);
			name = cursor.getString(1);
			searchName = name.toLowerCase();
			nameNoSpaces = cursor.getString(2);
			logo = cursor.getString(3);
			url = cursor.getString(4);
			category = cursor.getString(5);
			language = cursor.getString(6);
			isHd = cursor.getInt(7) == 1;
		}
	}

	@Override
	public int compareTo(Channel another) {
		// Orders channels by name; a null name on either side throws.
		return name.compareTo(another.name);
	}

	/**
	 * Prefers the emise airing at the time; otherwise returns the first one for which startsAfter
	 * holds, in list order.
	 */
	public Emise findEmiseAt(long until) {
        try {
            if (emises != null) {
                for (Emise emise : emises) {
                    if (emise.isAiringAt(until))
                        return emise;
                }
            }
            if (emises != null) {
                for (Emise emise : emises) {
                    if (emise.startsAfter(until))
                        return emise;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

	/**
	 * The target time is startTime plus minutesAfterStart. An upcoming match is returned directly.
	 * If the match is airing, timeToEnd is the time already elapsed since it started, and the
	 * following list entry is preferred when that elapsed time exceeds minTimeAfter and the next
	 * entry starts within mxTimeBefore. For example, if a show started 50 units before the target,
	 * the next starts 5 after, minTimeAfter is 40 and mxTimeBefore is 10, the next entry is
	 * returned. With no following entry, get throws and the current one is returned.
	 */
	public Emise findNextEmise(int minutesAfterStart, long minTimeAfter, long mxTimeBefore, long startTime) {
		Emise defaultResult = null;
		try {
            Calendar cal = BitmapUtils.toCalendar(startTime);
			long offset = BitmapUtils.toMillis(minutesAfterStart);
            long until = cal.getTimeInMillis() + offset;
            defaultResult = findEmiseAt(until);
            if (defaultResult == null) {
                return null;
            } else if (!defaultResult.isAiringAt(until)) {
				return defaultResult;
			} else {
                long timeToEnd = until - defaultResult.startTime;
                int index = emises.indexOf(defaultResult);
                Emise next = emises.get(index + 1);
                long timeToNext = next.startTime - until;
                if (timeToEnd > minTimeAfter && timeToNext < mxTimeBefore) {
					return next;
				} else {
                    return defaultResult;
                }
			}
		} catch (Exception e) {
			return defaultResult;
		}
	}

	public int getEmiseCount() {
		return emises != null ? emises.size() : 0;
	}

	/**
	 * Shallow copy: the new list holds the same Emise objects. channelId, code, label, position,
	 * group, tier, level and isEnabled are not copied.
	 */
	public Channel copy(boolean withEmises) {
		// The cast selects the Cursor constructor; a bare null would be ambiguous with the Parcel
		// constructor.
		Channel copy = new Channel((Cursor) null);
		copy.remoteId = remoteId;
		copy.name = name;
		copy.searchName = name.toLowerCase();
		copy.nameNoSpaces = nameNoSpaces;
		copy.logo = logo;
		copy.url = url;
		copy.category = category;
		copy.language = language;
		copy.isHd = isHd;
		if (withEmises && emises != null) {
			copy.emises = new ArrayList<>(emises);
		}
		return copy;
	}

	public int indexOfEmise(Emise e) {
		return emises.indexOf(e);
	}

	public Emise getEmise(int index) {
		// An index past the end gives null; a negative index throws.
		return emises.size() > index ? emises.get(index) : null;
	}

	/**
	 * count is a zero-based match index among emises ending after startTime: 0 returns the first
	 * match and 2 the third. Each genre an emise matches counts separately, and a null genre or
	 * null list ends the search with null.
	 */
	public Emise findEmiseByGenre(List<Genre> genres, long startTime, int count) {
		try {
			for (Emise emise : emises) {
				for (Genre g : genres) {
					if (emise.endTime > startTime && emise.broadcast != null && emise.broadcast.genre.equals(g.genreId)) {
						if (count <= 0) return emise;
						count--;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	public boolean hasEmises() {
		return emises != null && emises.size() > 0;
	}

	/**
	 * Returns true only if some entry spans the start, some entry spans the end plus a margin of
	 * BitmapUtils.toMillis(6.0F), and the positive gaps between list neighbours sum to less than
	 * that margin. For example, entries 10–20 and 22–30 add a gap of 2.
	 */
	public boolean hasGoodCoverage(Database.DateRange period) {
		if (emises == null || emises.isEmpty()) return false;
		long start = period.getStart();
		long endNoGap = period.getEnd() + BitmapUtils.toMillis(6.0F);
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE, gaps = 0, gap;
		boolean coversStart = false, coversEnd = false;
		Emise prev = null;
		for (Emise e : emises) {
			if (!coversEnd && e.endTime >= endNoGap && e.startTime < endNoGap) coversEnd = true;
			if (!coversStart && (e.endTime >= start && e.startTime <= start)) coversStart = true;
			if (e.startTime < first) first = e.startTime;
			if (e.endTime > last) last = e.endTime;
			if (prev != null) {
				gap = e.startTime - prev.endTime;
				if (gap > 0) gaps+=gap;
			}
			prev = e;
		}
		return coversEnd && coversStart && gaps < BitmapUtils.toMillis(6.0F);
	}

	/**
	 * True when any emise ending after startTime has a broadcast genre equal to one of the given
	 * genre ids.
	 */
	public boolean hasGenreAfter(List<Genre> genres, long startTime) {
		try {
			for (Emise emise : emises) {
				for (Genre g : genres) {
					if (emise.endTime > startTime && emise.broadcast != null && emise.broadcast.genre.equals(g.genreId))
						return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public int safeIndexOf(Emise emise) {
		return emises != null ? emises.indexOf(emise) : -1;
	}

	public boolean hasCode() {
		return code != null;
	}

	/**
	 * A missing or empty language counts as not Polish; only an exact "pl" counts as Polish.
	 */
	public boolean isNotPolish() {
		if (language == null || language.length() == 0) return true;
		try {
			return !"pl".equals(language);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * "id" and "name" are required; if either is missing, the fields after it keep their old
	 * values. nameNoSpaces is derived from name with spaces removed.
	 */
	public void parseJson(JSONObject ch) {
		try {
			remoteId = ch.getInt("id");
			this.name = ch.getString("name");
			this.searchName = name.toLowerCase();
			this.nameNoSpaces = name.replace(" ", "");
			this.logo = ch.optString("logo");
			this.url = ch.optString("url");
			this.category = ch.optString("cat");
			this.language = ch.optString("lang");
			this.isHd = ch.optBoolean("hd");
		} catch (Exception e) {
		}
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. The emise list is not parceled.
        dest.writeInt(this.channelId);
        dest.writeString(this.code);
        dest.writeString(this.label);
        dest.writeInt(this.remoteId);
        dest.writeString(this.name);
        dest.writeString(this.searchName);
        dest.writeString(this.logo);
        dest.writeString(this.url);
        dest.writeString(this.category);
        dest.writeString(this.language);
        dest.writeByte(this.isHd ? (byte) 1 : (byte) 0);
        dest.writeInt(this.position);
        dest.writeInt(this.tier);
        dest.writeInt(this.level);
        dest.writeInt(this.group);
        dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.nameNoSpaces);
    }

    protected Channel(Parcel in) {
        this.channelId = in.readInt();
        this.code = in.readString();
        this.label = in.readString();
        this.remoteId = in.readInt();
        this.name = in.readString();
        this.searchName = in.readString();
        this.logo = in.readString();
        this.url = in.readString();
        this.category = in.readString();
        this.language = in.readString();
        this.isHd = in.readByte() != 0;
        this.position = in.readInt();
        this.tier = in.readInt();
        this.level = in.readInt();
        this.group = in.readInt();
        this.isEnabled = in.readByte() != 0;
        this.nameNoSpaces = in.readString();
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
