package cz.galrirex.telemagazyn;

import org.json.JSONObject;

import java.io.InputStream;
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
	 * Posts the e-mail and password; returns the token answer (without "access_token" when the
	 * server refuses the credentials), or null when the server cannot be reached.
	 */
	public JSONObject requestToken(String email, String password) {
		try {
			// Both values are URL-encoded so that an '&' or '=' in them cannot split or add form
			// fields.
			return request("POST", TOKEN_PATH, null, "application/x-www-form-urlencoded; charset=utf-8",
					"grant_type=password&username=" + URLEncoder.encode(email, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8"));
		} catch (Exception e) {
			// Any failure here, encoding included, gives null just like an unreachable server.
			return null;
		}
	}

	/**
	 * The JSON answer to a request for path of the portal (with the token, when given), refusals
	 * included; null when the server cannot be reached.
	 */
	protected JSONObject request(String method, String path, String accessToken, String contentType, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Database.getServerUrl() + path).openConnection();
			// Each of connecting and reading may take up to 15 s before the request fails with
			// null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod(method);
			if (accessToken != null)
				conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// Answers of 400 and above carry their body on the error stream, so refusals still
			// come back as JSON.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			// A body that is not a JSON object throws and ends as null.
			return new JSONObject(new String(BitmapUtils.readStream(in, 2000), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		} finally {
			// The connection is dropped on every path, failures included.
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

	/**
	 * A missing key and an empty value both give null. The response must not be null.
	 */
	private static String tokenField(JSONObject response, String key) {
		String value = response.optString(key, null);
		return value == null || value.isEmpty() ? null : value;
	}
}
