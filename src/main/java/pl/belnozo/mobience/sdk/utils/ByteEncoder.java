package pl.belnozo.mobience.sdk.utils;

import android.util.Base64;

import java.io.IOException;

/**
 * Turns bytes into text and back: plain Base64 for stored values, URL-safe Base64 without padding
 * for values sent in a query string.
 */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    public static String encode(byte[] bytes) throws IOException {
        if (bytes == null) {
            // Null input is rejected as an IOException rather than encoded.
            throw new IOException("Nothing to encode");
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 becomes an IOException, so callers handle it like other I/O
            // failures.
            throw new IOException("Bad encoded text", e);
        }
    }

    public static String encodeForUrl(byte[] bytes) {
        // The URL-safe alphabet uses - and _ in place of + and /, and decode expects plain Base64.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
