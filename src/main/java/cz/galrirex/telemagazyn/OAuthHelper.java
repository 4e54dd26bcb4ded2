package cz.galrirex.telemagazyn;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in against the portal's token endpoint (OAuth password grant), on the server address of
 * the "server_url" setting. Runs on a worker thread.
 */
public class OAuthHelper {

	private static final String TOKEN_PATH = "api/oauth/token";

	/**
	 * Posts the e-mail and password; returns the token answer, or null when the server refuses
	 * the credentials or cannot be reached.
	 */
	public JSONObject requestToken(String email, String password) {
		HttpURLConnection conn = null;
		try {
			String body = "grant_type=password&username=" + URLEncoder.encode(email, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			conn = (HttpURLConnection) new URL(Database.getServerUrl() + TOKEN_PATH).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new JSONObject(new String(BitmapUtils.readStream(conn.getInputStream(), 2000), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public String parseAccessToken(JSONObject response) {
		return tokenField(response, "access_token");
	}

	public String parseRefreshToken(JSONObject response) {
		return tokenField(response, "refresh_token");
	}

	private static String tokenField(JSONObject response, String key) {
		String value = response.optString(key, null);
		return value == null || value.isEmpty() ? null : value;
	}
}
