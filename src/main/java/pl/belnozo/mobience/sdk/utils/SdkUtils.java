package pl.belnozo.mobience.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.shared.MobienceShared;

/**
 * What every hit request carries (device, app, SDK and user), and the request's encryption.
 */
public final class SdkUtils {

    public static final String SDK_VERSION = "1.0";

    /** The SDK's key is the first 16 bytes of this seed's SHA-256. */
    private static final String KEY_SEED = "pl.belnozo.mobience.sdk/hits";
    /**
     * AES block size. The IV is one block, and encrypt's output always starts with it.
     */
    private static final int IV_LENGTH = 16;

    private SdkUtils() {
    }

    /**
     * Adds a "device" object to the request. Any "device" key already there is replaced.
     */
    public static void putDeviceInfo(JSONObject request) throws JSONException {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("osVersion", Build.VERSION.RELEASE);
        device.put("api", Build.VERSION.SDK_INT);
        device.put("lang", Locale.getDefault().toString());
        device.put("wifi", isWifiConnected());
        request.put("device", device);
    }

    public static void putAppInfo(JSONObject request) throws JSONException {
        Context context = AppContext.getAppContext();
        JSONObject app = new JSONObject();
        // Put before the lookup, so "package" is present even if the lookup throws and the version
        // fields are missing.
        app.put("package", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName removes the key, so "version" is then absent rather than null.
            app.put("version", info.versionName);
            app.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // the package always knows itself
        }
        request.put("app", app);
    }

    public static void putSdkInfo(JSONObject request) throws JSONException {
        JSONObject sdk = new JSONObject();
        sdk.put("version", SDK_VERSION);
        sdk.put("partnerId", ErrorLogger.getPartnerId());
        sdk.put("apiKey", SdkSettings.getApiKey());
        request.put("sdk", sdk);
    }

    public static void putUserInfo(JSONObject request) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("uuid", MobienceShared.getRandomUUID());
        user.put("sharedUuid", MobienceShared.getUUID());
        user.put("aid", MobienceShared.getAID());
        // With no saved advertising ID the value is null, and org.json's put then leaves "adId"
        // out.
        user.put("adId", AppContext.getAppSafePreferences().getString("advertisingID", null));
        request.put("user", user);
    }

    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null on devices without Wi-Fi, which counts as not connected.
        return wifi != null && wifi.isConnected();
    }

    /**
     * AES-CBC with a random IV, which goes in front of the cipher text.
     */
    public static byte[] encrypt(byte[] plain) throws IOException {
        // Each call draws a fresh IV, so the same plain bytes give different output each time.
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            // PKCS5 always pads to a whole block. 20 plain bytes give a 32-byte body, and 32 give
            // 48.
            byte[] body = cipher.doFinal(plain);
            // copyOf grows the array to its final size with the IV at the front. Example: 16 + 32
            // = 48 bytes for 20 plain bytes.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IOException("Encryption failed", e);
        }
    }

    public static byte[] decrypt(byte[] data) throws IOException {
        // At least one cipher block must follow the IV. A bare 16-byte IV, empty input or null is
        // refused before the cipher runs.
        if (data == null || data.length <= IV_LENGTH) {
            throw new IOException("Nothing to decrypt");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are read back as the IV that encrypt put there.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new IOException("Decryption failed", e);
        }
    }

    /**
     * The key is derived on every call and is always the same 16 bytes, so it is AES-128.
     */
    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes());
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /** SHA-1 of the text, in hex. */
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                // SHA-1 is 20 bytes, giving 40 lowercase hex digits. Locale.US keeps the digits
                // ASCII whatever the device locale.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback when the digest is unavailable. The output is then 8 or fewer hex digits,
            // so it cannot be compared with a real hash.
            return Integer.toHexString(text.hashCode());
        }
    }

    public static void commitEditor(SharedPreferences.Editor editor) {
        // apply() writes in the background and reports no result, so callers cannot learn whether
        // the write failed.
        editor.apply();
    }
}
