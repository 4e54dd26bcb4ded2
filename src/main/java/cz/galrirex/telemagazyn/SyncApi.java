package cz.galrirex.telemagazyn;

import cz.galrirex.telemagazyn.model.Channel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
		// Channels in list order, e.g. {"favouriteChannels":[{"id":5},{"id":9}]}; an empty list
		// sends an empty array.
		JSONArray ids = new JSONArray();
		for (Channel ch : channels)
			ids.put(new JSONObject().put("id", ch.remoteId));
		return request("PUT", FAVOURITES_PATH, accessToken, "application/json; charset=utf-8",
				new JSONObject().put("favouriteChannels", ids).toString());
	}

	/**
	 * The account's list as "favouriteChannels" [{"id"}]; without one, "info" says "Favourite
	 * channels not found.". Null when the server cannot be reached.
	 */
	public JSONObject fetchFavourites(String accessToken) {
		// With no body, no Content-Type is set and nothing is written.
		return request("GET", FAVOURITES_PATH, accessToken, null, null);
	}

	public boolean isSuccess(JSONObject response) {
		// An unreachable server and a missing or false "success" both count as failure.
		return response != null && response.optBoolean("success");
	}
}
