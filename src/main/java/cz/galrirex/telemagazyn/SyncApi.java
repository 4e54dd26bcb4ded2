package cz.galrirex.telemagazyn;

import cz.galrirex.telemagazyn.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The account's favourite channels on the portal (api/favourites, one list per account), after a
 * sign-in through OAuthHelper. Runs on a worker thread.
 */
public class SyncApi extends OAuthHelper {

	private static final String FAVOURITES_PATH = "api/favourites";

	/**
	 * Puts the channels' remote ids, in their order, as the account's list. The server's answer,
	 * or null when it cannot be reached.
	 */
	public JSONObject sendFavourites(String accessToken, ArrayList<Channel> channels) throws JSONException {
		JSONArray ids = new JSONArray();
		for (Channel ch : channels)
			ids.put(new JSONObject().put("id", ch.remoteId));
		return request("PUT", accessToken, new JSONObject().put("favouriteChannels", ids).toString());
	}

	/**
	 * The account's list as "favouriteChannels" [{"id"}]; without one, "info" says "Favourite
	 * channels not found.". Null when the server cannot be reached.
	 */
	public JSONObject fetchFavourites(String accessToken) {
		return request("GET", accessToken, null);
	}

	public boolean isSuccess(JSONObject response) {
		return response != null && response.optBoolean("success");
	}

	/** The JSON answer, refusals (an unknown token) included. */
	private JSONObject request(String method, String accessToken, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Database.getServerUrl() + FAVOURITES_PATH).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new JSONObject(new String(BitmapUtils.readStream(in, 2000), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
