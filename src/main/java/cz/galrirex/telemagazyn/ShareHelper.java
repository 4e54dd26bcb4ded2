package cz.galrirex.telemagazyn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

/**
 * Shares a programme: by e-mail (full text), to Facebook (title and link) or by SMS (short
 * text); buildShareText gives the text for other messengers.
 */
public class ShareHelper {

	/**
	 * A null channel gives an empty name, so the text ends in ", " before the link.
	 */
	static String channelName(Channel channel) {
		return channel != null ? channel.name : "";
	}

	/**
	 * "Title – dd.MM. HH:mm, channel" followed by the link.
	 */
	public String buildShareText(BroadcastDetail detail, Channel channel, Emise emise, Activity activity) {
		// A null title starts the text empty rather than with "null".
		StringBuilder sb = new StringBuilder(detail.title != null ? detail.title : "");
		// Without an emise the date and time are left out: "Title, channel".
		if (emise != null)
			sb.append(" \u2013 ").append(emise.getStartDateText()).append(' ').append(emise.getStartTimeText());
		sb.append(", ").append(channelName(channel));
		sb.append('\n').append(AppClass.dataStore.getShareUrl(detail));
		return sb.toString();
	}

	public void shareFull(BroadcastDetail detail, Channel channel, Emise emise, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, detail.title);
		// The short text, a blank line, then the programme's own longer text.
		intent.putExtra(Intent.EXTRA_TEXT, buildShareText(detail, channel, emise, activity) + "\n\n"
				+ detail.getShareText(channelName(channel)));
		// "E-mail" is only the chooser's title; every app that takes plain text is offered.
		activity.startActivity(Intent.createChooser(intent, "E-mail"));
	}

	/**
	 * Through the Facebook app when it is installed, else any app that takes a link.
	 */
	public void shareShort(BroadcastDetail detail, Channel channel, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, AppClass.dataStore.getShareUrl(detail));
		// Limited to the Facebook app; when it is not installed, startActivity throws
		// ActivityNotFoundException.
		intent.setPackage("com.facebook.katana");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Clearing the package lets the chooser list every app that takes a link.
			intent.setPackage(null);
			activity.startActivity(Intent.createChooser(intent, "Facebook"));
		}
	}

	public void shareAlternative(BroadcastDetail detail, Channel channel, Emise emise, Activity activity) {
		// "smsto:" has no number, so the user picks the recipient in the SMS app.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", buildShareText(detail, channel, emise, activity));
		activity.startActivity(intent);
	}
}
