/*
 * Holds one daily highlight. fillFromJson or the cursor constructor sets its ids, loadPhotoUrl
 * resolves the photo address from a photo map, and link then attaches the matching Emise,
 * Broadcast and Channel from lists the caller already loaded. The time and genre getters read
 * through the attached emise, so they return 0 or null until link has found it. isValid checks the
 * ids that linking needs; isLinked checks whether all three targets were found.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONObject;

public class DailyHit extends BaseModel implements EpgItem,BroadcastItem,Parcelable {

    public String hitId;
    public String emissionId;
    public String photoId;
    public String photoUrl;
    public String programName;
    public String key;
    public Emise emise;
    public Broadcast broadcast;
    public Channel channel;

    public int position;

    public DailyHit(int position,String code) {
        this.key = code;
        this.position = position;
    }

    @Override
    public String getName() { return key; }
    @Override
    public Emise getEmise() { return emise; }
    @Override
    public String getCategory() {
        return photoUrl;
    }

    /**
     * Reads photos.photos[photoId].url. If any level is missing or photos is null, the exception
     * is swallowed and photoUrl keeps its previous value.
     */
    public void loadPhotoUrl(JSONObject photos) {

        try {
            String url = photos.getJSONObject("photos").getJSONObject(this.photoId).getString("url");
            this.photoUrl = url;
        } catch (Exception e) {

        }
    }

    /**
     * Matching is by id in four passes, and their order matters: the emission is found first
     * because programName, broadcast and channel are all taken from it. Each pass swallows its own
     * exceptions, so a failure such as a null emissionId, or no emise during the channel pass,
     * only leaves that target null.
     */
    public void link(List<Emise> emissions,List<Broadcast> broadcasts,List<Channel> channels) {

        try {
            for (Emise emise : emissions)
                if (emissionId.equals(emise.emissionId)) {
                    this.emise = emise;
                    break;
                }
        } catch (Exception e) { }

        try {
            // programName falls back to the emission's broadcast id only when no name was set
            // already, for example by the cursor constructor.
            if (this.emise!=null && this.programName == null)
                this.programName = this.emise.broadcastId;
            if (this.emise!=null)
                this.broadcast = this.emise.broadcast;
        } catch (Exception e) { }

        // The broadcast list is searched only when the emission carried no broadcast. A match is
        // also stored back on the emission.
        if (this.programName != null && this.broadcast==null)
            try {
                for (Broadcast b : broadcasts)
                    if (this.programName.equals(b.broadcastId)) {
                        this.broadcast = b;
                        this.emise.broadcast = b;
                        break;
                    }
            } catch (Exception e) { }

        try {
            for (Channel channel : channels)
                if (channel.remoteId==this.emise.channelId) {
                    this.channel = channel;
                    break;
                }
        } catch (Exception e) { }

        // Hands the broadcast found here to the emission, so later readers of emise see it too.
        if (this.emise != null && this.emise.broadcast == null)
            this.emise.broadcast = this.broadcast;
    }

    public long getEmiseEnd() {
        return (this.emise != null) ? this.emise.endTime : 0;
    }

    public String getBroadcastGenre() {
        return (this.emise != null) ? this.emise.getBroadcastGenre() : null;
    }

    public long getEmiseStart() {
        return (this.emise != null) ? this.emise.startTime : 0;
    }

    public boolean isLinked() {
        return (this.emise !=null && this.broadcast!=null && this.channel !=null);
    }

    /**
     * Both ids must be non-null and non-empty, since these are the values link matches on.
     */
    public boolean isValid() {
        return (this.emissionId != null && this.programName != null && this.emissionId.length() > 0 && this.programName.length() > 0);
    }

    public void fillFromJson(JSONObject hit,JSONObject photos) {
        try {
            this.hitId = hit.getString("id");
            this.emissionId = hit.getString("emission");
            this.photoId = hit.optString("photo");
            loadPhotoUrl(photos);
        } catch (Exception e) {

        }
    }

    /**
     * broadcast itself is not written; it travels only inside emise, when emise carries one. The
     * Parcel constructor reads the fields back in this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.hitId);
        dest.writeString(this.photoUrl);
        dest.writeString(this.photoId);
        dest.writeString(this.emissionId);
        dest.writeString(this.programName);
        dest.writeString(this.key);
        dest.writeParcelable(this.emise,flags);
        dest.writeParcelable(this.channel,flags);
        dest.writeInt(this.position);
    }

    /**
     * Reads columns 0 and 3 to 6 by position. key, position and the links stay unset, so link must
     * run before the emission getters return data.
     */
    public DailyHit(Cursor cursor) {
        if (cursor!=null) {
            this.hitId = cursor.getString(0);
            this.photoId = cursor.getString(3);
            this.photoUrl = cursor.getString(4);
            this.emissionId = cursor.getString(5);
            this.programName = cursor.getString(6);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected DailyHit(Parcel in) {
        this.hitId = in.readString();
        this.photoUrl = in.readString();
        this.photoId = in.readString();
        this.emissionId = in.readString();
        this.programName = in.readString();
        this.key = in.readString();
        this.emise = in.readParcelable(Emise.class.getClassLoader());
        this.channel = in.readParcelable(Channel.class.getClassLoader());
        this.position = in.readInt();
    }

    public static final Creator<DailyHit> CREATOR = new Creator<DailyHit>() {
        @Override
        public DailyHit createFromParcel(Parcel in) {
            return new DailyHit(in);
        }

        @Override
        public DailyHit[] newArray(int size) {
            return new DailyHit[size];
        }
    };
}
