package cz.galrirex.telemagazyn;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/**
 * Loads one image into a view off the UI thread through AppClass.loadBitmap (memory, database
 * cache, network). At most AppClass.canStartLoader() loads run at once; the rest wait in
 * AppClass.pendingLoaders and start as running ones end.
 */
public class ImageRequest implements Runnable {

	/**
	 * Bound to the main looper, so show() always runs on the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	final ImageView view;
	final int defaultRes;
	final View progressView;
	/** The view's tag holds the url, and a result for any other url is dropped. */
	public boolean tagged;
	public int mode;
	public boolean option;
	String url;

	/**
	 * defaultRes: a drawable shown when the image cannot be had; callers that pass a small code
	 * instead of a resource id get the view cleared.
	 */
	public ImageRequest(ImageView view, int defaultRes, View progressView) {
		this.view = view;
		this.defaultRes = defaultRes;
		this.progressView = progressView;
	}

	public void load(String url) {
		this.url = url;
		if (progressView != null)
			progressView.setVisibility(View.VISIBLE);
		AppClass app = AppClass.instance;
		// Check and register happen under one lock, so two loads cannot both pass the limit.
		synchronized (app.activeLoaders) {
			if (!app.canStartLoader()) {
				app.pendingLoaders.add(this);
				return;
			}
			app.registerLoader(this);
		}
		start();
	}

	void start() {
		Thread t = new Thread(this, "ImageRequest");
		// Daemon, so running loads never keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		// A null url skips the load and shows the default.
		final Bitmap bmp = url != null ? AppClass.loadBitmap(url, true, true) : null;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				show(bmp);
			}
		});
		AppClass app = AppClass.instance;
		ImageRequest next = null;
		synchronized (app.activeLoaders) {
			app.unregisterLoader(this);
			// The freed slot goes to the oldest waiting request (remove(0)), which starts outside
			// the lock.
			if (!app.pendingLoaders.isEmpty() && app.canStartLoader()) {
				next = app.pendingLoaders.remove(0);
				app.registerLoader(next);
			}
		}
		if (next != null)
			next.start();
	}

	void show(Bitmap bmp) {
		// With tagged, a view recycled for another url ignores this result; String.valueOf makes a
		// null url compare as "null".
		if (tagged && !String.valueOf(url).equals(view.getTag()))
			return;
		if (progressView != null)
			progressView.setVisibility(View.GONE);
		// App resource ids carry a nonzero package byte in their top 8 bits (0x7f for the app's
		// own); small codes do not, so they clear the view.
		if (bmp != null)
			view.setImageBitmap(bmp);
		else if ((defaultRes >>> 24) != 0)
			view.setImageResource(defaultRes);
		else
			view.setImageDrawable(null);
	}
}
