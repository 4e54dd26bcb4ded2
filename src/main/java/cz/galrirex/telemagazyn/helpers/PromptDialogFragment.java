package cz.galrirex.telemagazyn.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a dialog the screen has built (a prompt with its input field) as a fragment of the
 * screen. The screens save no state, so the fragment is never recreated without its dialog.
 */
public class PromptDialogFragment extends DialogFragment {

	private final Dialog dialog;

	public PromptDialogFragment(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The same dialog instance every time, with the listeners and input the screen gave it.
		return dialog;
	}
}
