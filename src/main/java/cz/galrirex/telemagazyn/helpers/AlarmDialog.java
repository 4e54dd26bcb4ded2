package cz.galrirex.telemagazyn.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import cz.galrirex.telemagazyn.R;
import cz.galrirex.telemagazyn.model.Emise;

/**
 * Asks how long before a programme's start its reminder goes off. The choices follow
 * R.array.notifTimesMins; the listener gets the index of the one picked.
 */
public class AlarmDialog extends DialogFragment {

	public interface AlarmTimeListener {
		void onTimeSelected(int index);
	}

	private final Emise emise;
	private final boolean showTitle;
	private final AlarmTimeListener listener;

	/** With showTitle the dialog names the programme in its title. */
	public AlarmDialog(Emise emise, boolean showTitle, AlarmTimeListener listener) {
		this.emise = emise;
		this.showTitle = showTitle;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getString(R.string.alarm_dialog_title);
		// The programme is named only when asked for and the emise has a broadcast.
		if (showTitle && emise.broadcast != null)
			title += ": " + emise.getBroadcastName();
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setItems(R.array.notifTimes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Gets the index, not minutes. A click on an item also dismisses the
						// dialog.
						listener.onTimeSelected(which);
					}
				})
				.create();
	}
}
