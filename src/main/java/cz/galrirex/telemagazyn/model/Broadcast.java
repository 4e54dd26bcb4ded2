/*
 * Lightweight broadcast record holding id, title, genre and subtype. It can be filled from a JSON
 * object via readFromJson, from a cursor (columns 0–3, or four columns from a given index), or
 * from a Parcel. The json field is neither set here nor parceled.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One broadcast
 */
public class Broadcast extends BaseModel implements Parcelable {
	public String broadcastId;
	public String title;
	public String genre;
	public JSONObject json;
	public String subtype;

	public Broadcast() {

	}

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromJson(JSONObject p) {
		try {
			// getString throws when "id" or "title" is missing, and the catch then leaves the
			// later fields unset.
			broadcastId = p.getString("id");
			title = p.getString("title");
			genre = p.optString("genre");
			subtype = p.optString("subtype");
			// optString yields "" for a missing key, so the emptiness check triggers the fallback
			// to the first "genres" entry. For example, {"genres":["drama","comedy"]} gives
			// "drama".
			if ((genre == null || genre.isEmpty()) && p.has("genres")) {
				JSONArray genres = p.getJSONArray("genres");
				if (genres.length() > 0) {
					genre = genres.getString(0);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order.
        dest.writeString(this.broadcastId);
        dest.writeString(this.title);
        dest.writeString(this.genre);
        dest.writeString(this.subtype);
    }

    public Broadcast(Cursor cursor) {
		if (cursor != null) {
			broadcastId = cursor.getString(0);
			title = cursor.getString(1);
			genre = cursor.getString(2);
			subtype = cursor.getString(3);
		}
	}

	/**
	 * Reads four consecutive columns starting at i, so broadcast columns can sit inside a wider
	 * row; the post-increments advance i after each read.
	 */
	public Broadcast(Cursor cursor, int i) {
		broadcastId = cursor.getString(i++);
		title = cursor.getString(i++);
		genre = cursor.getString(i++);
		subtype = cursor.getString(i++);
	}

    protected Broadcast(Parcel in) {
        this.broadcastId = in.readString();
        this.title = in.readString();
        this.genre = in.readString();
        this.subtype = in.readString();
    }

    public static final Creator<Broadcast> CREATOR = new Creator<Broadcast>() {
        @Override
        public Broadcast createFromParcel(Parcel source) {
            return new Broadcast(source);
        }

        @Override
        public Broadcast[] newArray(int size) {
            return new Broadcast[size];
        }
    };
}
