/*
 * Keeps TV-programme reminders alive through a single wake-up alarm. scheduleAlarm drops reminders
 * that are no longer pending and packs the rest into the alarm intent as six strings per
 * programme. It also saves the same strings to SharedPreferences, and restoreReminders rebuilds
 * programmes from such strings and schedules them again. When the alarm fires, onReceive rebuilds
 * the list, notifies the programmes that are due, drops those that started too long ago and
 * schedules the next alarm for the rest. Every schedule cancels the previous alarm first, so at
 * most one stays outstanding.
 */
package cz.galrirex.telemagazyn;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import cz.galrirex.telemagazyn.model.Programme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Alarm extends BroadcastReceiver {

	/**
	 * Returns the zone stored under the TZID preference, or null when none is stored, the value is
	 * empty or reading it throws; showNotifications then keeps the device default zone.
	 */
	public static TimeZone loadTimeZone(final Context ctx) {

		try {

			final String id = MainActivity.getPrefs(ctx).getString("TZID", "");

			if(id.length() > 0) {

				return TimeZone.getTimeZone(id);
			}

		} catch (Throwable ignored) {

		}

		return null;
	}

	/**
	 * Appends a fixed separator after every item, including the last, so an empty list yields an
	 * empty string and n items yield n separators.
	 */
	private String joinReminders(ArrayList<String> progs) {

		StringBuffer data = new StringBuffer();

		for(final String item: progs) {
			data.append(item);
			data.append("\u255a%\u2554");
		}

		return data.toString();
	}

	/**
	 * Builds the PendingIntent the same way scheduleAlarm does: same component and request code 0.
	 * Extras take no part in the match, so this cancels whichever reminder set is pending.
	 */
	public void cancelAlarm(Context context) {

		final Intent intent = new Intent(context, Alarm.class);
		final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		am.cancel(pending);
	}

	public void scheduleAlarm(Context context, List<Programme> programy) {

		cancelAlarm(context);
		// Sorts the programmes into their natural order, so the element at index 0 below chooses
		// the alarm time.
		Collections.sort(programy);

		// odfiltruju uz probehle pripominacky
		final long mnow = System.currentTimeMillis();

		// Walking backwards lets remove(i) run without shifting entries not yet visited.
		for(int i=programy.size()-1; i>=0; --i) {

			if(!programy.get(i).isPending(mnow)) {
				programy.remove(i);
			}
		}

		// With nothing pending, the previous alarm is already cancelled and no new one is set.
		if(programy.isEmpty()) {
			return;
		}

		final Programme program = programy.get(0);
		// The alarm fires 30 s after the first programme's alarm time; for example, an alarm time
		// of 20:00:00 gives 20:00:30.
		final long when = program.getAlarmTime() + 30000;

		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, Alarm.class);

		// ta_count must equal the number of six-string groups in ta_progs, because onReceive reads
		// exactly that many groups.
		intent.putExtra("ta_count", programy.size());
		final ArrayList<String> progs = new ArrayList<String>();

		for(final Programme prog: programy) {
			prog.writeTo(progs);
		}

		intent.putExtra("ta_progs", progs.toArray(new String[progs.size()]));
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
		// alarm carries the latest list.
		final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, when, pending);

		// soupis pripominacek ulozim i do SharedPreferences
		final SharedPreferences prefs = context.getSharedPreferences("TLM_Reminders", Context.MODE_PRIVATE);
		// Stores the same strings as the intent, in the same six-per-programme order, joined with
		// the separator.
		prefs.edit().putString("reminders", joinReminders(progs)).apply();
	}

	public void restoreReminders(Context ctx, List<String> progs) {

		// Only whole groups of six strings are used. For example, 13 strings give 2 programmes and
		// the last string is ignored; fewer than 6 give none, and the current alarm is left
		// untouched.
		final String[] values = progs.toArray(new String[progs.size()]);
		final ArrayList<Programme> reminders = new ArrayList<Programme>();

		// kazda pripominacka je ulozena v 6 polozkach
		for(int i=0, count = progs.size()/6; i<count; ++i) {
			reminders.add(Programme.fromArray(values, i*6));
		}

		if(reminders.size() > 0) {
			scheduleAlarm(ctx, reminders);
		}
	}
	
	@SuppressLint("DefaultLocale")
	public void showNotifications(final List<Programme> progs, final Context context) {

		StringBuffer sb = new StringBuffer();

		for(final Programme p: progs) {
			sb.append(p.id);
			sb.append(',');
		}

		// The comma-separated id list is shared by every notification below as tlm2.ids2del.
		BitmapUtils.trimLastChar(sb);
		int count = 0;
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		final TimeZone zone = loadTimeZone(context);

		if(zone != null) {
			sdf.setTimeZone(zone);
		}

		// Any exception stops the remaining notifications without any report.
		try {

			for(final Programme p: progs) {

				// Builds text like "20:15 na kanale X", with " [3]" appended when number is 3; the
				// time uses the stored zone when one exists.
				CharSequence prog_text = sdf.format(new Date(p.startTime)) + " na kanale " + p.channelName;

				if(p.number > 0) {

					prog_text = String.format("%s [%d]", prog_text.toString(), p.number);
				}

				final Intent notificationIntent = new Intent();
				notificationIntent.setClassName(MainActivity.class.getPackage().getName(), MainActivity.class.getCanonicalName());
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra("tlm2.prog_id", p.progId);
				notificationIntent.putExtra("tlm2.ids2del", sb.toString());
				notificationIntent.setAction("tlm2.SHOW_PROGRAMME");

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppClass.notificationChannelID);

				// Only the first notification of a batch gets the default sound, vibration and
				// lights.
				if((count++) == 0) {
					builder.setDefaults(Notification.DEFAULT_ALL);
				}

				// The request code p.progId.hashCode() keeps each programme's content intent
				// distinct, and FLAG_ONE_SHOT lets it fire once.
				builder
					.setSmallIcon(R.drawable.ic_tm_24dp)
					.setContentTitle(p.title)
					.setTicker(p.title)
					.setContentText(prog_text)
					.setColor(context.getResources().getColor(R.color.red_bg))
					.setContentIntent(PendingIntent.getActivity(context, p.progId.hashCode(), notificationIntent, PendingIntent.FLAG_ONE_SHOT))
					.setAutoCancel(true);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					builder.setColor(ContextCompat.getColor(context, R.color.red_bg));
				}

				NotificationManagerCompat nmc = NotificationManagerCompat.from(context);
				// The notification id is the title hash, so two due programmes with the same title
				// share one notification and the later one replaces the earlier.
				nmc.notify(p.title.hashCode(), builder.build());
			}

		} catch(Exception ex) {

		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	
		// zvuk a notifikace
		try {

			// values must hold 6 × count strings, as written by scheduleAlarm.
			int count = intent.getIntExtra("ta_count", 0);
			String[] values = intent.getStringArrayExtra("ta_progs");
			ArrayList<Programme> progs = new ArrayList<>();
			final List<Programme> remainProgs = new ArrayList<Programme>();

			for(int i=0; i<count; ++i) {
				remainProgs.add(Programme.fromArray(values, i*6));
			}
	
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "tlm2_a");
			// The wake lock is held for at most 5000 ms and released by its timeout.
			wl.acquire(5000);	

			final long mnow = System.currentTimeMillis();
			// Programmes whose start lies more than this quarter-hour tolerance in the past are
			// dropped without a notification.
			final long tolerance = BitmapUtils.hoursToMillis(0.25f);
	
			for(int i=remainProgs.size()-1; i>=0; --i) {
	
				Programme p = remainProgs.get(i);
			
				// For example, a 20:00 start is dropped once now passes start plus tolerance.
				// Otherwise it is notified if due, or kept for the next alarm.
				if(mnow > (p.startTime + tolerance)) {
	
					remainProgs.remove(i);
	
				} else if(p.isDue(mnow)) {
			
					remainProgs.remove(i);
					progs.add(p);
				}
			}
	
			if(!progs.isEmpty()) {
			
				// The backward walk collected items in reverse list order; reversing puts them
				// back in list order.
				Collections.reverse(progs);
				showNotifications(progs, context);
			}

			if(remainProgs.size() > 0) {
				// Rescheduling also refreshes the copy stored in SharedPreferences.
				scheduleAlarm(context, remainProgs);
			}

		} catch(final Throwable ex) {

		}
	}
}
