/*
 * Holds a programme genre with an optional colour. It is filled from JSON, a cursor or a Parcel,
 * and compareTo sorts genres by name.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Genre extends BaseModel implements Comparable<Genre>,Parcelable {

    public String genreId;
    public String genreName;
    public String color;
    public boolean selected;

    /**
     * Orders by name. If this name or the other genre is null, the exception is caught and the two
     * compare as equal, so sorting a list with null names does not throw.
     */
    @Override
    public int compareTo(Genre other) {
        try {
            return this.genreName.compareTo(other.genreName);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads columns 0 to 2 by position; a null cursor leaves every field null.
     */
    public Genre(Cursor cur) {
        if (cur!=null) {
            this.genreId = cur.getString(0);
            this.genreName = cur.getString(1);
            this.color = cur.getString(2);
        }
    }

    /**
     * A missing id or name stops the fill and leaves the later fields unchanged; color is
     * optional.
     */
    public void fillFromJson(JSONObject genre) {
        try {
            this.genreId = genre.getString("id");
            this.genreName = genre.getString("name");
            if (genre.has("color"))
                this.color = genre.getString("color");
        } catch (Exception e) { }
    }

    @Override
    public String toString() {
        return String.format("Genre(%s,%s,%s)",this.genreId,this.genreName,this.color);
    }

    /**
     * selected is not written, so it comes back false after a Parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.genreId);
        dest.writeString(this.genreName);
        dest.writeString(this.color);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Genre(Parcel in) {
        this.genreId = in.readString();
        this.genreName = in.readString();
        this.color = in.readString();
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
