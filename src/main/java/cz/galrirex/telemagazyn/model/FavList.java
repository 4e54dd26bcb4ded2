/*
 * Holds one favourites list row, built from a database cursor or rebuilt from a Parcel, whose
 * reads must follow writeToParcel's field order.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FavList implements Parcelable {

    public int listId;
    public String listName;
    public boolean isDefault;
    public int position;
    public int flags;
    public int extra;

    /**
     * extra is not written, so it comes back as 0 after a Parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte)(this.isDefault ? 1 : 0));
        dest.writeInt(this.position);
        dest.writeInt(this.listId);
        dest.writeString(this.listName);
        dest.writeInt(this.flags);
    }

    /**
     * Reads columns 0 to 3 by position; flags and extra keep 0. A null cursor leaves every field
     * at its default, with listName null.
     */
    public FavList(Cursor cur) {
        if (cur==null) return;
        this.listId = cur.getInt(0);
        this.listName = cur.getString(1);
        this.isDefault = (cur.getInt(2) != 0);
        this.position = cur.getInt(3);
    }

    protected FavList(Parcel in) {
        this.isDefault = in.readByte()!=0;
        this.position = in.readInt();
        this.listId = in.readInt();
        this.listName = in.readString();
        this.flags = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FavList> CREATOR = new Creator<FavList>() {
        @Override
        public FavList createFromParcel(Parcel in) {
            return new FavList(in);
        }

        @Override
        public FavList[] newArray(int size) {
            return new FavList[size];
        }
    };
}
