/*
 * Supplies two persisted device identifiers, an AID and a random UUID, and caches each in a static
 * volatile field after the first successful lookup. Both lookups read the app's safe preferences
 * first, then fall back to a second key written by saveAID or saveUUID. After that, the AID is
 * requested asynchronously, while the UUID is read from an external-storage file or generated and
 * written there. The two lookups and the singleton accessors all synchronize on the class.
 */
package pl.belnozo.mobience.sdk.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.ByteEncoder;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.FinishCallback;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;

public class MobienceShared {
	/**
	 * Log tag.
	 */
	static final String LOG_TAG = "MobienceShared";
	/** singleton instance */
	private static MobienceShared mInstance;
	/**
	 * random uuid
	 */
	private static volatile String m_strRandomUUID;
	/**
	 * Cached AID; it is volatile because the request callback writes it outside the class lock.
	 */
	private static volatile String m_strAID;

	/**
	 * Empty constructor
	 */
	private MobienceShared() {
	}

	/**
	 * Locks on this class, as getSingleton does.
	 */
	public static void dispose() {
		Logger.debug(LOG_TAG, "MobienceShared dispose");
		synchronized (MobienceShared.class) {
			if (MobienceShared.mInstance != null) {
				// Only the instance reference is dropped; the cached AID and UUID are static and
				// survive dispose.
				MobienceShared.mInstance = null;
			}
		}
	}

	public synchronized static String getAID() {
		if (m_strAID != null && m_strAID.length() > 0) {
			return m_strAID;
		}

		m_strAID = AppContext.getAppSafePreferences().getString("AIDKey", null);

		if (TextUtils.isEmpty(m_strAID)) {
			m_strAID = getAidPref();
		}

		if (TextUtils.isEmpty(m_strAID)) {
			// When neither preference holds an AID, a request is started and this call returns
			// without waiting, so the caller gets null or an empty string; a later call sees the
			// value once the callback has stored it.
			ErrorLogger.requestAid(new FinishCallback() {
				@Override
				public void onFinish(String _strResponse) {
					// A null response is cached but not persisted, and because null fails the
					// cache check, the next getAID call repeats the whole lookup.
					m_strAID = _strResponse;
					if (m_strAID != null) {
						AppContext.getAppSafePreferences().putString("AIDKey",
								m_strAID);
					}
				}
			});
		}

		return m_strAID;
	}

	@SuppressLint("CommitPrefEdits")
	public static void saveAID(String aid) {
		AppContext.getAppSafePreferences().putString("mobience_shared_aid", aid);
	}

	public static String getAidPref() {
		return AppContext.getAppSafePreferences().getString(
				"mobience_shared_aid", "");
	}
	
	/**
	 * Get the singleton.
	 * 
	 * @return MobienceShared object.
	 */
	public static MobienceShared getSingleton() {
		synchronized (MobienceShared.class) {
			if (mInstance == null) {
				mInstance = new MobienceShared();
			}
			return mInstance;
		}
	}

	/**
	 * Get UUID that has been generated during first startup.
	 * 
	 * @return UUID string.
	 */
	@SuppressLint("CommitPrefEdits")
	public synchronized static String getRandomUUID() {
		if (m_strRandomUUID != null && m_strRandomUUID.length() > 0) { 
			return m_strRandomUUID;
		}

		m_strRandomUUID = AppContext.getAppSafePreferences().getString(
					"RandomUUID", null);
		
		if (TextUtils.isEmpty(m_strRandomUUID))
			m_strRandomUUID = getUUID();
		
		// The file is consulted only when both preferences are empty and the device either holds a
		// storage permission or runs API 16 to 19. For example, API 18 with no permission
		// qualifies, API 23 with only read permission qualifies, and API 23 with no permission
		// does not.
		boolean useExternal = TextUtils.isEmpty(m_strRandomUUID)
				&& ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && SdkSettings
				.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
				|| SdkSettings
						.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT));
		
		if (useExternal) {
			try {
				String status = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(status)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
					File root = Environment.getExternalStorageDirectory();
					FileInputStream fi = new FileInputStream(new File(root,
							"Android/obb/.mobience/.uuid"));
					BufferedReader br = new BufferedReader(new InputStreamReader(fi));
					try {
						// Only the first line is used; an empty file yields null, which falls
						// through to generation below.
						m_strRandomUUID = br.readLine();
					} finally {
						br.close();
					}
				}
			} catch (FileNotFoundException e) {
				// ignore
			} catch (Throwable t) {
				Logger.error("Reading UUID from external storage failed", t);
			}
		}
		// Generate if UUID is empty
		if (TextUtils.isEmpty(m_strRandomUUID)) {
			Random r = new Random();
			// Twelve random bytes are encoded by ByteEncoder; if encoding throws, the value stays
			// empty and the preference write at the end is skipped.
			byte[] bytes = new byte[12];
			r.nextBytes(bytes);
			try {
				m_strRandomUUID = ByteEncoder.encode(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (SdkSettings
					.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				try {
					String status = Environment.getExternalStorageState();
					// Reading also accepted read-only media, but writing requires fully mounted
					// storage; the .nomedia file is created beside .uuid in the same directory.
					if (Environment.MEDIA_MOUNTED.equals(status)) {
						File root = Environment.getExternalStorageDirectory();
						File dir = new File(root, "Android/obb/.mobience");
						dir.mkdirs();
						new File(dir, ".nomedia").createNewFile();
						FileOutputStream fo = new FileOutputStream(new File(dir, ".uuid"));
						try {
							fo.write(m_strRandomUUID.getBytes());
						} finally {
							fo.close();
						}
					}
				} catch (Throwable t) {
					Logger.error("Saving UUID on external storage failed", t);
				}
			}
		}

		// Whichever source supplied the UUID, it is copied into RandomUUID, so in a later process
		// the first preference read finds it.
		if (!TextUtils.isEmpty(m_strRandomUUID)) {
			AppContext.getAppSafePreferences().putString(
					"RandomUUID", m_strRandomUUID);
		}
		Logger.debug("MobienceSDK", "getRandomUUID==" + m_strRandomUUID);
		return m_strRandomUUID;
	}

	public static String getUUID() {
		return AppContext.getAppSafePreferences().getString("mobience_shared_uuid", "");
	}
	
	@SuppressLint("CommitPrefEdits")
	public static void saveUUID(String uuid) {
		AppContext.getAppSafePreferences().putString("mobience_shared_uuid", uuid);
	}
}
