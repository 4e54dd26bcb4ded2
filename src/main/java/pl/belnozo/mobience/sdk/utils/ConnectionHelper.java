package pl.belnozo.mobience.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.belnozo.mobience.sdk.AppContext;

/**
 * HTTP access to the SDK's server and the server's clock.
 */
public final class ConnectionHelper {

    /**
     * 30 s, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 30000;
    private static final String TIME_OFFSET = "server_time_offset";

    /** Server time minus device time, in ms. */
    private static volatile long sTimeOffset;

    private ConnectionHelper() {
    }

    /**
     * Prepares a new SDK process: restores the server clock offset that an earlier config gave.
     */
    public static void initialize() {
        // Zero when no config has set it, so getTime then follows the device clock.
        sTimeOffset = AppContext.getAppSafePreferences().getLong(TIME_OFFSET, 0L);
    }

    /**
     * @param timestamp the server's time (ms since 1970) as sent with the remote config
     */
    public static void setTimestamp(long timestamp) {
        // Example: a server 1000 ms ahead gives an offset of 1000, which every later getTime adds.
        sTimeOffset = timestamp - System.currentTimeMillis();
        AppContext.getAppSafePreferences().putLong(TIME_OFFSET, sTimeOffset);
    }

    /** The current time on the server's clock (ms). */
    public static long getTime() {
        return System.currentTimeMillis() + sTimeOffset;
    }

    /**
     * A path relative to the SDK's server address (the setting {@link SdkSettings#getServerUrl()}),
     * or a full URL, which is kept.
     */
    public static String resolve(String pathOrUrl) {
        // Anything with a scheme is left alone.
        if (pathOrUrl.contains("://")) {
            return pathOrUrl;
        }
        String base = SdkSettings.getServerUrl();
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + (pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
    }

    public static HttpURLConnection open(String url) throws IOException {
        // Paths are resolved here too, so callers can pass "config?..." rather than a full URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestProperty("User-Agent", SdkSettings.getUserAgent());
        return conn;
    }

    /**
     * GETs the URL and returns the body of a 2xx answer; any other answer is an IOException.
     */
    public static String get(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return readBody(conn);
        } finally {
            // The connection is also closed when the status check throws.
            conn.disconnect();
        }
    }

    public static String readBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
