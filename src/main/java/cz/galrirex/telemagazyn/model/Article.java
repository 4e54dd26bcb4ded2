/*
 * Holds one article parsed from a JSON payload with an "article" object and a "photos" array. The
 * cursor constructor (column 0 id, column 2 JSON) and the Parcel constructor both store the raw
 * JSON and rebuild every other field through parseArticle. Because of that, only the id and the
 * JSON string travel through a parcel. Parse errors are swallowed, leaving unparsed fields at
 * their defaults.
 */
package cz.galrirex.telemagazyn.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Article detail with photo and text
 */
public class Article extends BaseModel implements Parcelable {
	public int articleId;
	public long publishedMillis;	
	public JSONArray photos;
	public String imageUrl;
	public String photoKey;
	public String author;
	public String title;
	public String text;
	public String lead;
	public String json;

	public Article(Cursor cursor)  {
		if (cursor != null) {
			articleId = cursor.getInt(0);
			this.json = cursor.getString(2);
			try {
				// When parsing gets that far, the article id is overwritten with the "id" inside
				// the JSON.
				parseArticle(null, json);
			} catch (Exception e) {
			}
		}
	}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Scans the photos array for the entry whose "id" equals key and returns its "url". The result
     * is null when photos is null (the exception is caught) or when nothing matches.
     */
    public String findPhotoUrl(String key) {
		try {
			for (int i = 0; i < photos.length(); i++) {
				JSONObject ph = photos.getJSONObject(i);
				if (key.equals(ph.optString("id"))) {
					return ph.optString("url");
				}
			}
		} catch (Exception e) { } //ignore
		return null;
	}

	public boolean hasMultiplePhotos() {
		return photos != null && photos.length() > 1;
	}

	public void parseArticle(JSONObject articleData, String json)  {
		try {
			this.json = json;
			if (articleData == null) {
				articleData = new JSONObject(json);
			}
			photos = articleData.optJSONArray("photos");
			JSONObject article = articleData.getJSONObject("article");
			articleId = article.getInt("id");
			author = article.optString("author");
			article.optString("category");
			text = article.optString("text");
			title = article.optString("title");
			lead = article.optString("lead");
			// dateTS is in seconds, so it is scaled to milliseconds: 1000 becomes 1000000. A
			// missing value gives 0.
			publishedMillis = article.optLong("dateTS") * 1000;
			photoKey = article.optString("photo");
			// An imageUrl that is already set is kept; otherwise it comes from the photo whose id
			// matches the "photo" key.
			if (imageUrl == null || "".equals(imageUrl))
				imageUrl = findPhotoUrl(photoKey);
		} catch (Exception e) {
		}
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.articleId);
        // Only the id and the raw JSON are written, and the Parcel constructor reparses the rest,
        // so the read order there must match.
        dest.writeString(this.json);
    }

    protected Article(Parcel in) {
        this.articleId = in.readInt();
        json = in.readString();
		try {
			parseArticle(null, json);
		} catch (Exception e) {
		}
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
