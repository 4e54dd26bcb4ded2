package cz.galrirex.telemagazyn;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for AppClass.runBackgroundTask. Screens override doInBackground() (or load()) for the
 * worker thread, and onLoaded() (or onSuccess()), onError(Throwable) and onFinished() for the
 * results; RequestTask calls the hooks below, the result hooks on the UI thread.
 */
public abstract class LoadCallback {

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** Milliseconds to wait before the work starts. */
	public long getDelay() {
		return 0;
	}

	public boolean runAsDaemon() {
		return true;
	}

	public boolean showsWorkIndicator() {
		return true;
	}

	public boolean hasPreExecute() {
		return false;
	}

	public void onPreExecute() {
	}

	/** Runs on the worker thread. */
	public void doInBackground() throws Exception {
		// The default only calls load(), so a screen overrides one of the two.
		load();
	}

	public void load() throws Exception {
	}

	public boolean hasPostExecute() {
		return true;
	}

	/** When true, success arrives as onComplete(null) rather than onSuccess(). */
	public boolean usesCompletion() {
		return false;
	}

	public boolean hasErrorHandler() {
		return true;
	}

	/** Null on success, else what doInBackground threw. */
	public void onComplete(Throwable error) {
		// Success goes on to onSuccess() and then onLoaded(); an error goes to onError().
		if (error == null)
			onSuccess();
		else
			onError(error);
	}

	public void onSuccess() {
		onLoaded();
	}

	public void onLoaded() {
	}

	public void onError(Throwable error) {
	}

	/**
	 * Called on the worker thread at the very end, success or not; onFinished() runs on the UI
	 * thread after the result hooks.
	 */
	public void onTaskFinished() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// A throw from onFinished is dropped, so it cannot end the UI thread.
				try {
					onFinished();
				} catch (Throwable ignored) {
				}
			}
		});
	}

	public void onFinished() {
	}
}
