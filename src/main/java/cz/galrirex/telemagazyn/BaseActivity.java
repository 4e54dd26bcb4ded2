/*
 * Common base for the app's activities. onCreate and onResume open the database through AppClass
 * when it is closed, and onCreate applies the dark or light theme. onResume calls the
 * onAfterResume hook first, then sets the screen orientation from AppSettings, then runs
 * super.onResume. Launches made through startActivity, or announced by prepareExternalLaunch, set
 * launchedExternally; each later onResume calls onReturnedFromLaunch while the flag stays set, and
 * nothing in this class clears it. The helpers move UI work to the main thread when called from
 * another thread, and ignore errors from missing views.
 */
package cz.galrirex.telemagazyn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;

import cz.galrirex.telemagazyn.model.ContextProvider;

import java.util.ArrayList;
import java.util.TimeZone;

public class BaseActivity extends AppCompatActivity implements ContextProvider {

	public static TimeZone defaultTimeZone;
	public boolean inForeground;
	public boolean launchedExternally;

	/**
	 * Opens the database only when AppClass reports it closed, so repeated calls from onCreate and
	 * onResume open it once.
	 */
	private void initApp() {

		if(!AppClass.isDatabaseOpen()) {

			AppClass.instance.initDatabase();
		}
	}

	// ContextProvider
	@Override
	public Context getContext() {
		return this;
	}

	public BaseActivity getSelf() {
		return this;
	}

	@Override
	public View findViewById(int id) {

		return super.findViewById(id);
	}

	/**
	 * resolveAttribute with resolveRefs true follows references, so for a colour attribute data
	 * holds the final ARGB value; an attribute that does not resolve leaves data at 0.
	 */
	public int resolveThemeColor(final int attrId) {

		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(attrId, value, true /* je zdroj resource? */);

		return value.data;
	}

	/**
	 * Looks the icon up by enum position in the ExtraFTypes integer array; for example, ordinal 2
	 * reads entry 2. A short array or a missing resource returns 0.
	 */
	public int getExtraTypeIcon(final ExtraType ft) {

		try {

			final int ftypes[] = getResources().getIntArray(R.array.ExtraFTypes);
			final int ix = ft.ordinal();
			return ftypes[ix];

		} catch(final Exception ignored) {

		}

		return 0;
	}
	
	public View getWorkIndicator() {

		return findViewById(R.id.work_indicator);
	}

	public void hideKeyboard(EditText et) {
		
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
			
		} catch(Exception ex) {}
	}

	public boolean isOnMainThread() {
		
		return (Looper.getMainLooper().getThread() == Thread.currentThread());
	}

	/**
	 * Only popup is used; the other arguments are ignored.
	 */
	public void dismissPopup(final int which, final BaseActivity ctx, final ListPopupWindow popup, final int requestCode) {		
			
		popup.dismiss();
	}

	public void onAfterResume() {

	}

	public void onFilterChanged(final ExtraType ft) {

	}
	
	/**
	 * Results are forwarded to the Facebook CallbackManager only when AppClass has one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		final AppClass app = AppClass.instance;
		final CallbackManager cbm = app.getCallbackManager();
		if(cbm != null) cbm.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds five share targets in the order E-mail, Facebook, Google+, SMS, Messenger and hands
	 * them, with code 1, to BitmapUtils.showPopupMenu at the anchor view.
	 */
	public void onClickShare(View anchor) {

		ArrayList<MenuPopup.MenuItem> items = new ArrayList<MenuPopup.MenuItem>();
		MenuPopup.MenuItem item;

		item = new MenuPopup.MenuItem("E-mail", false);
		item.iconRes = R.drawable.mail3;
		items.add(item);

		item = new MenuPopup.MenuItem("Facebook", false);
		item.iconRes = R.drawable.facebook;
		items.add(item);

		item = new MenuPopup.MenuItem("Google+", false);
		item.iconRes = R.drawable.google_plus;
		items.add(item);

		item = new MenuPopup.MenuItem("SMS", false);
		item.iconRes = R.drawable.sms3;
		items.add(item);

		item = new MenuPopup.MenuItem("Messenger", false);
		item.iconRes = R.drawable.ico_fbms;
		items.add(item);

		BitmapUtils.showPopupMenu(this, 1, null, anchor, items);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The database is opened before super.onCreate, so it is ready before anything in the
		// superclass or subclasses runs.
		initApp();
		super.onCreate(savedInstanceState);
		setTheme(MainActivity.isDarkTheme()? R.style.CustomThemeDark: R.style.CustomTheme);
	}

	/**
	 * super is not called, so no view or fragment state is saved, and a recreated activity starts
	 * without it.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onSaveInstanceState(Bundle outState) {
		// stav instance zamerne neukladam
	}

	@Override
	protected void onNewIntent(Intent intent) {

		try {

			// Notification taps built by Alarm arrive with this action. They go to
			// AppClass.handleShowProgramme and skip super, while other actions, or a failure
			// there, fall through to super.
			if("tlm2.SHOW_PROGRAMME".equals(intent.getAction())) {
				AppClass.instance.handleShowProgramme(intent, this);
				return;
			}

		} catch(Exception ignored) {

		}

		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {

		initApp();
		// onAfterResume runs before the orientation is set and before super.onResume.
		onAfterResume();

		try {

			if(!AppSettings.rotationEnabled) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			} else {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

		} catch(Exception ignored) {

		}

		super.onResume();

		// The flag is not reset here, so every resume after an external launch calls
		// onReturnedFromLaunch.
		if(launchedExternally) {

			onReturnedFromLaunch();
		}
	}

	protected void showToast(final String s) {
		
		// Toasts must be shown on the UI thread; from other threads the call is posted with
		// runOnUiThread.
		if(isOnMainThread()) {
			
			Toast.makeText(BaseActivity.this, s, Toast.LENGTH_SHORT).show();
			
		} else {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(BaseActivity.this, s, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected void showToastResource(int id) {

		showToast(getString(id));
	}

	// startActivity - a testy obnovitelnosti
	@Override
	public void startActivity(final Intent intent) {

		// Every launch through this method sets the flag, including launches of the app's own
		// activities.
		launchedExternally = true;
		super.startActivity(intent);
	}

	/**
	 * For launches that do not pass through startActivity (e.g. a share leaving the app).
	 */
	public void prepareExternalLaunch() {

		launchedExternally = true;
	}

	void onReturnedFromLaunch() {

	}

	public void setMenuTitleResource(int resID) {

		// A missing view, or a view that is not a TextView, is ignored.
		try {
			((TextView)findViewById(R.id.menutitle)).setText(resID);

		} catch(Exception ignored) {

		}
	}

	public void setMenuTitle(String title) {

		try {
			((TextView)findViewById(R.id.menutitle)).setText(title);

		} catch(Exception ignored) {

		}
	}

	protected void setTextViewText(int id, String text) {

		try {

			((TextView)findViewById(id)).setText(text);

		} catch(Exception ignored) {

		}
	}
	
	public void showKeyboard(final EditText et) {
		
		try {
			et.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
			
		} catch(Exception ex) {}
	}
	
	/**
	 * Without a work_indicator view, wi is null and the call does nothing; off the main thread the
	 * change is posted to the view's queue.
	 */
	public void setWorkIndicatorVisible(final boolean visible) {

		try {

			final View wi = getWorkIndicator();

			if(isOnMainThread()) {

				wi.setVisibility(visible? View.VISIBLE: View.GONE);

			} else {

				wi.post(new Runnable() {

					@Override
					public void run() {

						wi.setVisibility(visible? View.VISIBLE: View.GONE);
					}
				});
			}

		} catch(Exception ignored) {}
	}
	
}
