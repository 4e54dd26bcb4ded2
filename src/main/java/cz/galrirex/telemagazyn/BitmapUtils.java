package cz.galrirex.telemagazyn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Small static helpers: streams and bitmaps, time units, device facts and the popup menu.
 */
public class BitmapUtils {

	/**
	 * Reads the stream to its end in chunks of the given size and closes it.
	 */
	public static byte[] readStream(InputStream in, int chunk) throws IOException {
		// The stream is closed even when reading throws.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[chunk];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Null for null or undecodable data. */
	public static Bitmap decodeBitmap(byte[] data) {
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The first Google account's name, or null. */
	public static String getAccountEmail(Context ctx) {
		try {
			Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
			// Failures such as a missing permission give null, the same as having no account.
			return accounts.length > 0 ? accounts[0].name : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shows the items under the anchor (in popup, or a new one when null). A tap reports its
	 * position through act.dismissPopup(position, act, popup, requestCode), which closes it.
	 */
	public static void showPopupMenu(final BaseActivity act, final int requestCode, ListPopupWindow popup, View anchor, ArrayList<MenuPopup.MenuItem> items) {
		final ListPopupWindow p = popup != null ? popup : new ListPopupWindow(act);
		p.setModal(true);
		p.setAdapter(new MenuPopup(act, items));
		p.setAnchorView(anchor);
		// The width is 200 dp in pixels. At density 2.0 that is 400 px.
		p.setWidth((int) (200 * act.getResources().getDisplayMetrics().density));
		p.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				act.dismissPopup(position, act, p, requestCode);
			}
		});
		p.show();
	}

	/** Removes the last character, if any. */
	public static void trimLastChar(StringBuffer sb) {
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
	}

	public static long hoursToMillis(float hours) {
		// The cast truncates. For example, 1.5 h gives 5,400,000 ms.
		return (long) (hours * 3600000L);
	}

	/** Minutes to milliseconds. */
	public static long toMillis(double minutes) {
		// For example, 15 minutes gives 900,000 ms.
		return (long) (minutes * 60000L);
	}

	/** Seconds to milliseconds. */
	public static float secondsToMillis(double seconds) {
		return (float) (seconds * 1000);
	}

	/** A calendar at the given time, in the zone the app shows. */
	public static Calendar toCalendar(long millis) {
		// Without a zone set by the app, the device's own zone is used.
		Calendar cal = BaseActivity.defaultTimeZone != null ? Calendar.getInstance(BaseActivity.defaultTimeZone) : Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	/** The channels' remote ids, separated by commas. */
	public static String getChannelIds(List<Channel> channels) {
		StringBuilder sb = new StringBuilder();
		for (Channel ch : channels)
			sb.append(sb.length() > 0 ? "," : "").append(ch.remoteId);
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The first tag of that class on the view or one of its ancestors, or null. */
	public static Object getTagOfType(View view, Class<?> type) {
		// The walk ends at the root, whose parent is not a View (or is null).
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (type.isInstance(((View) v).getTag()))
				return ((View) v).getTag();
		}
		return null;
	}

	/** A reminder can be set while the programme has not started; otherwise the user is told. */
	public static boolean checkAlarmAllowed(Emise emise, BaseActivity act) {
		if (emise.startTime > System.currentTimeMillis())
			return true;
		act.showToastResource(R.string.alarm_started);
		return false;
	}

	/** The reminder mins before the start is still ahead; otherwise the user is told. */
	public static boolean checkAlarmSlot(Emise emise, BaseActivity act, int mins) {
		// For example, a start at 20:00 with mins 15 needs 19:45 to be still ahead.
		if (emise.startTime - toMillis(mins) > System.currentTimeMillis())
			return true;
		act.showToastResource(R.string.alarm_too_late);
		return false;
	}
}
