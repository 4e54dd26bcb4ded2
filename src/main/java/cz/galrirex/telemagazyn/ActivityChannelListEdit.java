/*
 * Lets the user edit one favourite channel list: rename it, drag rows to reorder, swipe rows away
 * with undo, give channels numeric codes, sort, replace the list from a picker screen, and send or
 * fetch the list through a remote sync service. The list `channels` is loaded from the database in
 * onCreate and is the same object the adapter shows, so the listeners, sorts, results and sync
 * callbacks change it in place and then refresh the adapter. The name and channel order are
 * written back in saveAndClose on back, and saveChannelOrder stores the order before the providers
 * screen opens. Removed channels wait on `removedChannels` with their former index in `group`, so
 * undo can put them back.
 */
package cz.galrirex.telemagazyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.mobeta.android.dslv.DragSortListView;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.FavList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChannelListEdit extends BaseActivity {

	/**
	 * Request code for the channel picker; the providers screen uses the literal code 200 instead.
	 */
	public static int channelPickRequest = 1;

	/**
	 * The working list; bindAdapter hands this same instance to ChannelAdapter, so direct edits
	 * show up once notifyDataSetChanged runs.
	 */
	ArrayList<Channel> channels = new ArrayList<Channel>();
	/**
	 * Used as a stack: the remove listener pushes onto the end and onClickUndelete restores from
	 * the end, so the most recent removal comes back first.
	 */
	ArrayList<Channel> removedChannels = new ArrayList<Channel>();

	DragSortListView listView;
	ChannelAdapter adapter;

	EditText nameInput;
	FavList favList;
	private Channel editedChannel;
	private Channel firstChannel;

	Snackbar undoSnackbar;
	/**
	 * True while the undo snackbar is on screen; it stops showUndoSnackbar from stacking a second
	 * snackbar.
	 */
	boolean undoPending;
	/**
	 * lastUndoTrack and lastRemoveTrack throttle analytics so that undo and remove are each
	 * tracked at most once per 10 seconds.
	 */
	long lastUndoTrack;
	long lastRemoveTrack;

	SyncApi syncApi;

	/**
	 * Returns true so onKeyDown treats the back key as consumed.
	 */
	private boolean handleBack() {
		saveAndClose();
		return true;
	}

	/**
	 * A blank name falls back to a string resource. The list row is saved only when the name
	 * changed, but the channel order is saved every time. If any step throws, the exception is
	 * caught and finish still runs.
	 */
	private void saveAndClose() {
		try {
			String listname = nameInput.getText().toString().trim();
			if (listname.isEmpty())
				listname = getString(R.string.MojalS);
			if (!listname.equals(favList.listName)) {
				favList.listName = listname;
				AppClass.getDatabase().saveFavList(favList, null);
				ActivityChannelListsEdit.refreshCurrent();
			}
			AppClass.getDatabase().saveFavListChannels(channels, favList.listId, true);

			// For the current list, every database channel's position is reset to 0 and then each
			// listed channel takes its tier. Channels outside this list therefore end at position
			// 0.
			if (favList.listId == AppClass.getDatabase().currentListId) {
				for (Channel ch : AppClass.getDatabase().channels)
					ch.position = 0;
				for (Channel ch : channels)
					ch.position = ch.tier;
				try {
					AppClass.dataStore.storeChannelPositions(channels, favList.listId, false);
					AppClass.dataStore.currentListId = favList.listId;
				} catch (Throwable t) {
				}
			}
		} catch (Exception e) {
		}
		finish();
	}

	private void bindAdapter(ArrayList<Channel> channels) {
		ChannelAdapter a = new ChannelAdapter(channels);
		// With auto-notify off, the ArrayAdapter's own add and remove calls do not refresh the
		// view. Every edit here changes the backing list directly and then calls
		// notifyDataSetChanged.
		a.setNotifyOnChange(false);
		listView.setAdapter(a);
		this.adapter = a;
		findViewById(R.id.emptyMsg).setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Repeats the storing half of saveAndClose, without renaming and without finishing.
	 * onClickProviders calls it so the current order is stored before the providers screen opens.
	 */
	private void saveChannelOrder() {
		try {
			AppClass.getDatabase().saveFavListChannels(channels, favList.listId, true);
			if (favList.listId == AppClass.getDatabase().currentListId) {
				for (Channel ch : AppClass.getDatabase().channels)
					ch.position = 0;
				for (Channel ch : channels)
					ch.position = ch.tier;
				try {
					AppClass.dataStore.storeChannelPositions(channels, favList.listId, false);
					AppClass.dataStore.currentListId = favList.listId;
				} catch (Throwable t) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Asks for a fresh token in the background using the stored credentials and saves the login
	 * when an access token comes back. onFinished then starts runSync. onError routes to
	 * onFinished, so a failure before `succeeded` is set shows the error toast.
	 */
	protected void loginAndSync(final boolean fetch) {
		if (syncApi == null)
			syncApi = new SyncApi();
		AppClass.runBackgroundTask(getSelf(), 0, new LoadCallback() {
			boolean succeeded = false;
			JSONObject response;

			@Override
			public void onFinished() {
				// runSync puts only when this is not a fetch.
				if (succeeded)
					runSync(!fetch);
				else
					showToastResource(R.string.syncErr);
			}

			@Override
			public void onError(Throwable exception) {
				onFinished();
			}

			@Override
			public void doInBackground() throws JSONException {
				// Config indexes 0 and 1 supply the user and password passed to requestToken.
				String user = AppClass.dataStore.getConfigString(0, ActivityChannelListEdit.this);
				String pass = AppClass.dataStore.getConfigString(1, ActivityChannelListEdit.this);

				response = syncApi.requestToken(user, pass);
				if (response != null) {
					String accessToken = syncApi.parseAccessToken(response);
					String refreshToken = syncApi.parseRefreshToken(response);
					String expiresIn = response.optString("expires_in");
					// Only the access token decides success; the refresh token and expiry are
					// saved as parsed.
					if (accessToken != null) {
						AppClass.getAppSettings().saveLogin(user, accessToken, refreshToken, expiresIn, getSelf());
						succeeded = true;
					}
				}
			}
		});
	}
	/**
	 * Runs on background task 8. When `putRequested` is true it sends the current list. Otherwise
	 * it fetches the list and maps each remote id to a local channel, and onFinished applies the
	 * result on the UI thread.
	 */
	protected void runSync(final boolean putRequested) {
		try {
			AppClass.runBackgroundTask(getSelf(), 8, new LoadCallback() {
				JSONObject response;
				ArrayList<Channel> result;

				@Override
				public void onFinished() {
					// A fetched list replaces the shown one here, on the UI thread.
					if (result != null) {
						channels.clear();
						channels.addAll(result);
						// Saved undo indexes point into the replaced list, so the removal stack is
						// cleared with it.
						ActivityChannelListEdit.this.removedChannels.clear();
					}
					// Once nothing is left to undo, an open undo snackbar is dismissed.
					if (ActivityChannelListEdit.this.removedChannels.isEmpty() && undoPending)
					{
						undoSnackbar.dismiss();
						undoPending = false;
					}
					// Rebinding replaces the adapter so the list reflects the fetched channels.
					bindAdapter(channels);
				}

				@Override
				public void doInBackground() throws JSONException {
					if (putRequested) {
						// The channels are sent in their current on-screen order.
						response = syncApi.sendFavourites(AppClass.getAppSettings().accessToken, channels);
						if (syncApi.isSuccess(response))
							showToastResource(R.string.sncSend);
						else
							showToastResource(R.string.syncErr);
					} else {
						response = syncApi.fetchFavourites(AppClass.getAppSettings().accessToken);
						try {
							// This info message means the server holds no favourites. The return
							// leaves `result` null, so onFinished keeps the current list but still
							// rebinds the adapter.
							if ("Favourite channels not found.".equals(response.optString("info", ""))) {
								showToastResource(R.string.sncEmpt);
								return;
							}
						} catch (Exception e) {
						}
						if (syncApi.isSuccess(response)) {
							JSONArray favourites = response.getJSONArray("favouriteChannels");
							for (int i = 0; i < favourites.length(); i++) {
								// Ids unknown to the local data store are dropped and server order
								// is kept. For example, ids [5, 99, 7] with 99 unknown give
								// [channel 5, channel 7].
								int newId = favourites.getJSONObject(i).optInt("id");
								Channel chan = AppClass.dataStore.getChannel(newId);
								if (chan != null) {
									// The local list is replaced only once the first known channel
									// arrives, so a response with no recognised ids leaves the
									// current list untouched.
									if (result == null)
										result = new ArrayList<Channel>();
									result.add(chan);
								}
							}
							// A success response whose ids are all unknown is reported the same
							// way as an empty server list.
							if (result != null && result.size() > 0)
								showToastResource(R.string.sncGot);
							else
								showToastResource(R.string.sncEmpt);
						} else
							showToastResource(R.string.syncErr);
					}
				}
			});
		} catch (Throwable t) {
		}
	}

	/**
	 * Shows an indefinite snackbar. Tapping its action dismisses it and restores one channel; if
	 * more removals remain, a new snackbar is shown, so repeated taps undo step by step.
	 */
	protected void showUndoSnackbar() {
		if (!undoPending) {
			undoPending = true;
			undoSnackbar = Snackbar.make(findViewById(R.id.root), R.string.undelete_element_label, Snackbar.LENGTH_INDEFINITE);
			undoSnackbar.setAction(R.string.undelete_element_action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					undoPending = false;
					undoSnackbar = null;
					onClickUndelete(v);
					if (!removedChannels.isEmpty())
						showUndoSnackbar();
				}
			}).setActionTextColor(getResources().getColor(R.color.unlockgreen)).show();
		}
	}

	@Override
	public void hideKeyboard(EditText et) {
		super.hideKeyboard(et);
		// clickView is made visible when the name input gains focus; hiding the keyboard hides it
		// again.
		findViewById(R.id.clickView).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resulCode, Intent data) {
		switch (requestCode) {
		case 200:
			if (resulCode == 100) {
				try {
					ArrayList<Channel> loaded = AppClass.getDatabase().loadFavListChannels(favList.listId, true, true);
					channels.clear();
					if (loaded != null)
						channels.addAll(loaded);
					adapter.notifyDataSetChanged();
					findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
				}
				return;
			}
			break;
		default:
			try {
				if (requestCode == ActivityChannelListEdit.channelPickRequest) {
					if (resulCode == RESULT_OK) {
						String res = data.getStringExtra("result");
						// Tokens are trimmed before parsing; "3, 8" becomes [channel 3, channel
						// 8], and ids the data store does not know are skipped.
						StringTokenizer toks = new StringTokenizer(res, ",");
						channels.clear();
						while (toks.hasMoreTokens()) {
							String tok = toks.nextToken().trim();
							int id = Integer.parseInt(tok);
							if (AppClass.dataStore.getChannel(id) != null) {
								channels.add(AppClass.dataStore.getChannel(id));
							}
						}
						adapter.notifyDataSetChanged();
						AppClass.trackResourceSafe(R.string.ga_channel_add);
					}

					// Also runs when the picker was cancelled, so the empty message stays correct.
					findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				} else {
					super.onActivityResult(requestCode, resulCode, data);
				}
			} catch (Exception e) {
			}
		}
	}

	public void onClickBack(View view) {
		handleBack();
	}

	public void onClickChanCode(View view) {
		AppClass.trackResourceSafe(R.string.ga_number_channel_add);
		// Each row's tag is set to its channel in ChannelAdapter.getView, which is how the tapped
		// channel is found.
		final Channel chan = (Channel) BitmapUtils.getTagOfType(view, Channel.class);
		editedChannel = chan;
		// firstChannel marks where the Next cycle started, so the dialog closes once it wraps
		// back to this channel.
		firstChannel = chan;
		final EditText et = (EditText) getLayoutInflater().inflate(R.layout.numeric_input, null, false);
		et.setText(Integer.toString(chan.tier));
		final Dialog numberDialog = new AlertDialog.Builder(getSelf()).setTitle(getString(R.string.number_na_pilocje) + " " + chan.name)
				.setView(et)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String numberStr = et.getText().toString().trim();
							// Empty input or 0 stores tier 0, which the row shows as no number.
							// Input that does not parse throws, and the tier keeps its old value.
							if (!numberStr.isEmpty() && Integer.parseInt(numberStr) != 0)
								editedChannel.tier = Integer.parseInt(numberStr);
							else
								editedChannel.tier = 0;
						} catch (Exception e) {
						}
						// A positive number already held by another channel is refused. If A has 5
						// and 5 is entered for B, a snackbar appears and B's tier drops to 0.
						if (editedChannel.tier > 0)
							for (Channel c : channels) {
								if (c != ActivityChannelListEdit.this.editedChannel && c.tier > 0 && c.tier == ActivityChannelListEdit.this.editedChannel.tier) {
									Snackbar.make(findViewById(R.id.root), R.string.err_sameNumber2, Snackbar.LENGTH_SHORT).show();
									ActivityChannelListEdit.this.editedChannel.tier = 0;
									break;
								}
							}
						dialog.dismiss();
						hideKeyboard(et);
						adapter.notifyDataSetChanged();
						findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						hideKeyboard(et);
					}
				}).create();
		// Opens the keyboard together with the dialog so a number can be typed at once.
		numberDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		new cz.galrirex.telemagazyn.helpers.PromptDialogFragment(numberDialog).show(getSupportFragmentManager(), "prompt");

		// Selecting all means typed digits replace the shown number instead of adding to it.
		et.selectAll();
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			private boolean applyNumber() {
				try {
					String numberStr = et.getText().toString().trim();
					if (!numberStr.isEmpty() && Integer.parseInt(numberStr) != 0)
						editedChannel.tier = Integer.parseInt(numberStr);
					else
						editedChannel.tier = 0;
					return true;
				} catch (Exception e) {
				}
				return false;
			}

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Next key applies the number and moves to the following channel, wrapping
				// round the list. A duplicate number shows a toast and keeps the dialog on the
				// same channel so the number can be changed.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (channels.size() > 1) {
						if (applyNumber()) {
							if (editedChannel.tier > 0)
								for (Channel c : channels) {
									if (c != ActivityChannelListEdit.this.editedChannel && c.tier > 0 && c.tier == ActivityChannelListEdit.this.editedChannel.tier) {
										showToast(getString(R.string.err_sameNumber2));
										return true;
									}
								}
							int idx = channels.indexOf(editedChannel);
							// Wraps to the start; with 3 channels, index 2 moves to 0.
							idx = (idx + 1) % channels.size();
							editedChannel = channels.get(idx);
							// Reaching the channel where the cycle began ends it and closes the
							// dialog.
							if (editedChannel == firstChannel) {
								hideKeyboard(et);
								hideKeyboard(nameInput);
								numberDialog.dismiss();
								hideKeyboard(et);
								adapter.notifyDataSetChanged();
								findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
							} else {
								numberDialog.setTitle(getString(R.string.number_na_pilocje) + " " + editedChannel.name);
								et.setText(editedChannel.tier + "");
								et.selectAll();
							}
						}
					} else if (applyNumber()) {
						numberDialog.dismiss();
						hideKeyboard(et);
						adapter.notifyDataSetChanged();
						findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
					}
					return true;
				}
				// Other editor actions are left to the default handling.
				return false;
			}
		});
	}

	public void onClickPick(View view) {
		Intent intent = new Intent(getSelf(), ActivityChannelSelect.class);
		// Passes the current list under "ed" to the selection screen.
		intent.putParcelableArrayListExtra("ed", channels);
		startActivityForResult(intent, channelPickRequest);
	}

	public void onClickProviders(View view) {
		saveChannelOrder();
		if (this.favList != null) {
			Intent intent = new Intent(getSelf(), ActivitySelectUlubione.class);
			intent.putExtra(ActivitySelectUlubione.FAV_ID_EXTRA, this.favList.listId);
			startActivityForResult(intent, 200);
		}
	}

	public void onClickSort(View view) {
		final ListPopupWindow p = new ListPopupWindow(this);
		p.setModal(true);
		p.setAdapter(new MenuPopup(this, getString(R.string.sort_alphabet), getString(R.string.sort_numbers)));
		p.setAnchorView(view);
		p.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));

		// The popup's click listener
		p.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				p.dismiss();

				// Popup row 0 sorts by name and row 1 sorts by number.
				if (position == 0)
					onSortAlphaClick(null);
				else
					onSortOtherClick(null);
				AppClass.trackResourceSafe(R.string.ga_channels_sort);
            }
		});
		p.show();

	}

	/*
	 * SYNC menu
	 */
	public void onClickSync(View view) {
		try {
			// Without the Sync extra, the purchase screen opens, with the feature's ordinal under
			// "kfi".
			if (!AppClass.instance.hasFeature(ExtraType.Sync)) {
				Intent intent = new Intent(getSelf(), ActivityPurchase.class);
                intent.putExtra("kfi", ExtraType.Sync.ordinal());
                startActivity(intent);
			} else {
				final ListPopupWindow p = new ListPopupWindow(this);
				p.setModal(true);
				String[] vals = new String[] { getString(R.string.sncGet), getString(R.string.sncPut) };
				p.setAdapter(new MenuPopup(this, vals));
				p.setAnchorView(view);
				p.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_width));
				p.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						p.dismiss();
						// Row 0 fetches (fetch true) and row 1 sends; either way a token is
						// requested first through loginAndSync.
						if (AppClass.getAppSettings().isLoggedIn()) {
							// logged in
							if (position == 0)
								loginAndSync(true);
							else
								loginAndSync(false);
						} else {
							// not logged in
							Intent intent = new Intent(getSelf(), ActivityLoginOAUTH.class);
							startActivity(intent);
						}
					}
				});
				p.show();
			}
		} catch (Exception e) {
		}
	}

	public void onClickUndelete(View view) {
		try {
			// An empty stack gives idx -1 and nothing happens.
			int idx = removedChannels.size() - 1;
			if (idx >= 0) {
				Channel rem = removedChannels.remove(idx);
				// The channel goes back to its saved index, or to the end if the list has since
				// shrunk. Removed at 4 with 3 channels left, it is appended.
				if (rem.group < channels.size())
					channels.add(rem.group, rem);
				else
					channels.add(rem);
				adapter.notifyDataSetChanged();
				findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				if (System.currentTimeMillis() - lastUndoTrack > 10000) {
					AppClass.trackResourceSafe(R.string.ga_remove_item_back);
					lastUndoTrack = System.currentTimeMillis();
				}
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passes null so no saved state is restored; the list is always rebuilt from the intent
		// and the database.
		super.onCreate(null);
		setContentView(R.layout.tab_channellist_edit_dslv);
		AppClass.trackResourceWithFlag(R.string.ga_list_edit_page, true);

		onReturnedFromLaunch();

		listView = (DragSortListView) findViewById(R.id.listview);
		nameInput = (EditText) findViewById(R.id.listname);
		// Any editor action on the name field just hides the keyboard and is consumed.
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard(nameInput);
				return true;
			}

		});
		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					hideKeyboard(nameInput);
				else if (v == nameInput)
					findViewById(R.id.clickView).setVisibility(View.VISIBLE);
			}
		});

		listView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Remove, then insert at the target index: dragging from 0 to 2 in [A, B, C] gives
				// [B, C, A].
				Channel moved = channels.remove(from);
				channels.add(to, moved);
				adapter.notifyDataSetChanged();
				findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				AppClass.trackResourceSafe(R.string.ga_position_channel_move);
			}
		});

		listView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				Channel chan = channels.get(which);
				// The index is saved in `group` so undo can reinsert the channel there.
				chan.group = which;
				ActivityChannelListEdit.this.removedChannels.add(ActivityChannelListEdit.this.channels.remove(which));
				adapter.notifyDataSetChanged();
				showUndoSnackbar();
				findViewById(R.id.emptyMsg).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
				if (System.currentTimeMillis() - lastRemoveTrack > 10000) {
					AppClass.trackResourceSafe(R.string.ga_remove_item_from_list);
					lastRemoveTrack = System.currentTimeMillis();
				}
			}
		});

		try {
			Intent intent = getIntent();
			this.favList = intent.getParcelableExtra("ed");

			// Tiers on every database channel are cleared before this list's channels are loaded.
			for (Channel c : AppClass.getDatabase().channels) {
				c.tier = 0;
			}
			ArrayList<Channel> chan = AppClass.getDatabase().loadFavListChannels(favList.listId, true, true);
			channels.clear();
			if (chan != null)
				channels.addAll(chan);

			nameInput.setGravity(Gravity.CENTER_HORIZONTAL);
			nameInput.setText(favList.listName);

			bindAdapter(this.channels);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means holding back saves and closes only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return handleBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onSortAlphaClick(View view) {
		try {
			// Collections.sort is stable, so names that are equal ignoring case keep their current
			// order.
			Collections.sort(channels, new Comparator<Channel>() {
				@Override
				public int compare(Channel c1, Channel c2) {
					return c1.name.compareToIgnoreCase(c2.name);
				}
			});
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Channels with a positive tier come first in ascending order, and unnumbered channels (tier
	 * 0) follow in their existing order. Tiers [0, 3, 1] sort to [1, 3, 0].
	 */
	public void onSortOtherClick(View view) {
		try {
			Collections.sort(channels, new Comparator<Channel>() {
				@Override
				public int compare(Channel c1, Channel c2) {
					if (c1.tier == c2.tier)
						return 0;
					if (c1.tier == 0)
						return c2.tier > 0 ? 1 : 0;
					if (c2.tier == 0)
						return c1.tier > 0 ? -1 : 0;
					return c1.tier > c2.tier ? 1 : -1;
				}
			});
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

    /**
     * Clears the launchedExternally flag and sends a partial page view event naming this screen;
     * any exception from the event is ignored.
     */
    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;
        try {
            AudienceEvent event = new AudienceEvent(this);
		    event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", getString(R.string.ga_list_edit_page));
            event.sendEvent();
        } catch (Exception ignored) {}
    }

    /**
     * Shares the activity's list object, so direct edits to that list are what getView shows.
     */
    class ChannelAdapter extends ArrayAdapter<Channel> {
		private ArrayList<Channel> channels;

		public ChannelAdapter(ArrayList<Channel> channels) {
			super(ActivityChannelListEdit.this, R.layout.row_channel, channels);
			this.channels = channels;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				Channel channel = channels.get(position);
				// A recycled view is reused only when it is a FrameLayout; anything else causes a
				// fresh row to be inflated.
				FrameLayout v = (convertView instanceof FrameLayout) ? (FrameLayout) convertView : null;

				if (v == null) {
					LayoutInflater vi = getLayoutInflater();
					v = (FrameLayout) vi.inflate(R.layout.row_channel, parent, false);
				}

				v.setTag(channel);

				TextView tv = (TextView) v.findViewById(R.id.title);
				tv.setText(channel.name);

				tv = (TextView) v.findViewById(R.id.chancode);
				// Tier 0 shows as a blank code.
				if (channel.tier == 0)
					tv.setText("");
				else
					tv.setText(Long.toString(channel.tier));

				ImageView lg = (ImageView) v.findViewById(R.id.logo);
				// A logo cached under remoteId is shown directly. Otherwise a themed placeholder
				// is set, and loading starts from the database channel's logo field.
				Bitmap bm = AppClass.instance.getChannelLogo(channel.remoteId);
				if (bm != null)
					lg.setImageBitmap(bm);
				else {
					lg.setImageResource(MainActivity.themedResource(R.drawable.image_bg_0));
                    AppClass.instance.loadImageDefault(lg, AppClass.getDatabase().getChannel(channel.remoteId).logo, 5);
				}
				return v;
			} catch (Throwable t) {
				return new View(getSelf());
			}
		}
	}
}
