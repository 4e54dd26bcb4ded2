/*
 * Holds one scheduled airing of a programme on a channel, with start and end times in epoch
 * milliseconds. It is filled from API JSON, a database cursor or a Parcel, and linkBroadcasts or
 * DailyHit.link attach its Broadcast, which the label and genre getters read. flags is a bit set
 * of the EFLAG constants, built in fillFromJson and tested by isLive, isLiveAfter and isPremiere.
 * The static format helpers use the shared BaseModel formatters and lock each one while it
 * formats, so callers on different threads never use one formatter at the same time.
 */
package cz.galrirex.telemagazyn.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import cz.galrirex.telemagazyn.BitmapUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Emise extends BaseModel implements EpgItem,BroadcastItem,Parcelable {

    /**
     * Bit values that are OR-ed into flags; for example, live and HD together give 2 | 8 = 10.
     */
    public final static int EFLAG_PREMIERE = 1;
    public final static int EFLAG_LIVE = 2;
    public final static int EFLAG_HD = 8;

    public String emissionId;
    public String title;
    public long startTime,endTime;
    public int channelId;
    public String broadcastId;
    public int flags;
    public int episodeNumber,seasonNumber;
    public int bitsA;
    public int bitsB;
    public int bitsC;
    public int bitsD;
    public int position;
    public JSONObject rawJson;
    public String category;

    public Broadcast broadcast;

    public Emise(int position,String title) {
        this.title = title;
        this.position = position;
    }

    public static String formatShortDate(Date date) {
        synchronized (BaseModel.shortDateFormat) { return BaseModel.shortDateFormat.format(date); }
    }

    public static String formatTimeOfDay(Date date) {
        synchronized (BaseModel.timeOfDayFormat) { return BaseModel.timeOfDayFormat.format(date); }
    }

    public static String formatFullDate(Date date) {
        synchronized (BaseModel.fullDateFormat) { return BaseModel.fullDateFormat.format(date); }
    }

    public static String formatDayOfWeek(Date date) {
        synchronized (BaseModel.dayOfWeekFormat) { return BaseModel.dayOfWeekFormat.format(date); }
    }

    /**
     * Builds a map from broadcast id to Broadcast, then sets each emission's broadcast from it.
     * With duplicate ids the later broadcast wins. An emission whose id is absent from the map
     * gets null, and one with a null broadcastId keeps whatever broadcast it had. The map is
     * returned so callers can reuse it.
     */
    public static HashMap<String,Broadcast> linkBroadcasts(List<Emise> emissions,List<Broadcast> broadcasts) {
        HashMap<String,Broadcast> indexedBroadcasts = new HashMap<String,Broadcast>();
        for (Broadcast b : broadcasts)
            indexedBroadcasts.put(b.broadcastId,b);
        for (Emise e : emissions)
            if (e.broadcastId != null)
                e.broadcast = indexedBroadcasts.get(e.broadcastId);
        return indexedBroadcasts;
    }

    /**
     * True only for a live airing that has not ended by when; an end time equal to when counts as
     * ended.
     */
    public boolean isLiveAfter(long when) {
        return (0 != (this.flags & EFLAG_LIVE)) && endTime > when;
    }

    @Override
    public String getName() { return title; }
    @Override
    public String getCategory() { return category; }
    public String getBroadcastName() { return broadcast!=null ? broadcast.title : ""; }
    @Override
    public Emise getEmise() { return this; }
    public int getChannelId() { return channelId; }
    public String getDurationText() { return formatDuration(); }
    public long getDurationMillis() { return endTime - startTime; }
    public boolean isPremiere() {
        return (0 != (this.flags & EFLAG_PREMIERE));
    }

    @SuppressLint("DefaultLocale")
    public String formatDuration() {
        // Partial minutes round up, e.g. 90 000 ms gives 2 min; whole minutes show as they are.
        long minuty = (this.endTime - this.startTime + 59999)/60000;
        return String.format("%d min",minuty);
    }

    /**
     * Half-open interval: with start 1000 and end 2000, when = 1000 is airing and when = 2000 is
     * not.
     */
    public boolean isAiringAt(long when) {
        return ((when >= this.startTime) && (when < this.endTime));
    }

    public String getBroadcastGenre() {
        return (broadcast != null && broadcast.genre != null) ? broadcast.genre : null;
    }

    /**
     * Minutes as a float; the divisor is a minute in milliseconds, BitmapUtils.secondsToMillis(60.0).
     */
    public float getMinutesUntil(long millis) {
        // The result is negative once the start has passed; for example, 30 000 ms before the
        // start gives 0.5.
        return ((float)(this.startTime - millis)) / BitmapUtils.secondsToMillis(60.0);
    }

    public boolean hasEpisodeOrSeason() {
        return (this.episodeNumber > 0 || this.seasonNumber > 0);
    }

    public String getBroadcastLabel() {
        return (this.broadcast != null) ? this.broadcast.title : "";
    }

    @SuppressLint("DefaultLocale")
    public String getEpisodeLabel() {
        if (this.episodeNumber > 0 && this.seasonNumber == 0) {
            return "odc. "+episodeNumber;
        } else if (this.episodeNumber > 0 && this.seasonNumber > 0) {
            return String.format("odc. %d/%d",this.episodeNumber,this.seasonNumber);
        } else
            return null;
    }

    @SuppressLint("DefaultLocale")
    public String getSeasonEpisodeLabel() {

        if (this.episodeNumber > 0 && this.seasonNumber == 0) {
            return "odcinek "+episodeNumber;
        } else if (this.episodeNumber > 0 && this.seasonNumber > 0) {
            return String.format("sezon %d, odcinek %d",this.seasonNumber,this.episodeNumber);
        } else
            return null;
    }

    public boolean hasEpisodeInfo() {
        return (this.seasonNumber > 0 || this.episodeNumber > 0);
    }

    public CharSequence getStartTimeText() {
        return formatTimeOfDay(toDate());
    }

    public CharSequence getStartDateText() {
        return formatShortDate(toDate());
    }

    public Date toDate() { return new Date(this.startTime); }

    public String getStartDayText() {
        return formatFullDate(toDate());
    }

    public boolean startsAfter(long when) {
        return this.startTime > when;
    }

    public boolean isLive() {
        return (0 != (this.flags & EFLAG_LIVE));
    }

    /**
     * When fromTS is positive, times come from fromTS and toTS in seconds, scaled to milliseconds;
     * otherwise the "from" and "to" strings are parsed with apiDateFormat. A missing required key
     * or a parse failure ends the method silently, keeping the fields set before it and leaving
     * the rest unchanged.
     */
    public void fillFromJson(JSONObject jsonEmise) {
        try {
            long fromTS = jsonEmise.optLong("fromTS");
            if (fromTS > 0) {
                this.startTime = fromTS * 1000;
                this.endTime = jsonEmise.optLong("toTS") * 1000;
            } else {
                this.startTime = apiDateFormat.parse(jsonEmise.getString("from")).getTime();
                this.endTime = apiDateFormat.parse(jsonEmise.getString("to")).getTime();
            }
            this.emissionId = jsonEmise.getString("id");
            this.channelId = jsonEmise.getInt("channel");
            this.broadcastId = jsonEmise.getString("program");
            // Episode and season are optional, and each keeps its previous value when absent.
            if (jsonEmise.has("episode"))
                this.episodeNumber = jsonEmise.getInt("episode");
            if (jsonEmise.has("season"))
                this.seasonNumber = jsonEmise.getInt("season");

            // flags is reset first so a refill does not keep old options. Unknown option strings
            // are ignored.
            this.flags = 0;
            if (jsonEmise.has("options")) {
                JSONArray options = jsonEmise.getJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    String opt = options.getString(i);
                    if ("live".equals(opt))
                        this.flags |= EFLAG_LIVE;
                    else if ("prem".equals(opt))
                        this.flags |= EFLAG_PREMIERE;
                    else if ("hd".equals(opt))
                        this.flags |= EFLAG_HD;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Passing 0 for now uses the current clock time.
     */
    public void updateProgress(ProgressBar progressView, long now) {
        if (now == 0)
            now = System.currentTimeMillis();

        long durationMillis = getDurationMillis();
        // A zero or negative duration sets progress 0 instead of dividing by it.
        if (durationMillis > 0) {
            // progress in thousandths of the duration
            int progress = (int)((now - startTime) * 1000 / durationMillis);
            // For example, a one-hour airing 15 minutes in gives 900 000 × 1000 / 3 600 000 = 250.
            // Times before the start or after the end give values below 0 or above 1000, which are
            // passed on unchanged.
            progressView.setProgress(progress);
        } else
            progressView.setProgress(0);
    }

    /**
     * Writes a 1 or 0 marker before the optional broadcast so the Parcel constructor knows whether
     * to read one. rawJson and the bits fields are not written, so they come back as null and 0.
     * The field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.emissionId);
        dest.writeString(this.title);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.channelId);
        dest.writeString(this.broadcastId);
        dest.writeInt(this.flags);
        dest.writeInt(this.episodeNumber);
        dest.writeInt(this.seasonNumber);
        dest.writeInt(this.position);
        dest.writeString(this.category);
        dest.writeByte((byte)(this.broadcast!=null ? 1 : 0));
        if (this.broadcast!=null)
            dest.writeParcelable(this.broadcast,flags);
    }


    /**
     * Reads columns 0 to 7 by position. title, category and broadcast stay unset until they are
     * linked or assigned.
     */
    public Emise(Cursor cursor) {

        if (cursor!=null) {
            this.emissionId = cursor.getString(0);
            this.startTime = cursor.getLong(1);
            this.endTime = cursor.getLong(2);
            this.channelId = cursor.getInt(3);
            this.broadcastId = cursor.getString(4);
            this.episodeNumber = cursor.getInt(5);
            this.seasonNumber = cursor.getInt(6);
            this.flags = cursor.getInt(7);
        }
    }

    protected Emise(Parcel in) {
        this.emissionId = in.readString();
        this.title = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.channelId = in.readInt();
        this.broadcastId = in.readString();
        this.flags = in.readInt();
        this.episodeNumber = in.readInt();
        this.seasonNumber = in.readInt();
        this.position = in.readInt();
        this.category = in.readString();

        // Reads the marker written by writeToParcel; the broadcast is read only when the marker is
        // 1.
        if (in.readByte() == 1)
            this.broadcast = in.readParcelable(Broadcast.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Emise> CREATOR = new Creator<Emise>() {
        @Override
        public Emise createFromParcel(Parcel in) {
            return new Emise(in);
        }

        @Override
        public Emise[] newArray(int size) {
            return new Emise[size];
        }
    };
}
