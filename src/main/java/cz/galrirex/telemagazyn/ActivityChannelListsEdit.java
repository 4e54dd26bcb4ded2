/*
 * Lets the user reorder, add, remove (with undo) and open named channel lists. The screen edits
 * its own copy `lists`, loaded from AppClass.dataStore. Drag and swipe listeners change that copy
 * and then call refreshList. Swiped lists wait in removedLists, each holding its old index in
 * `flags`, until saveAndClose deletes them from the store and saves the remaining order. New
 * lists, by contrast, go into the store as soon as they are added. The static currentActivity lets
 * the list editor opened by openEditor call refreshCurrent to redraw this screen.
 */
package cz.galrirex.telemagazyn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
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
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.mobeta.android.dslv.DragSortListView;

import cz.galrirex.telemagazyn.helpers.PromptDialogFragment;
import cz.galrirex.telemagazyn.model.FavList;

import java.util.ArrayList;
import java.util.List;

public class ActivityChannelListsEdit extends BaseActivity implements AdapterView.OnItemClickListener {
	private DragSortListView listView;
	private ChannelListAdapter adapter;
	/**
	 * The same instance is handed to ChannelListAdapter, so every change here shows on screen once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<FavList> lists = new ArrayList<FavList>();
	/**
	 * Set whenever this screen opens the editor or resumes, so refreshCurrent can update its list
	 * from elsewhere; cleared when this screen is destroyed.
	 */
	public static ActivityChannelListsEdit currentActivity;
	Snackbar undeleteSnackbar;
	/**
	 * Stops a second undo snackbar from stacking. It is reset only by the snackbar's own action.
	 */
	boolean undeleteShown;
	/**
	 * Stack of swiped-away lists that are not yet deleted from the store. The last element is
	 * restored first, and they are deleted only in saveAndClose.
	 */
	protected ArrayList<FavList> removedLists = new ArrayList<FavList>();
	/**
	 * lastUndoTime and lastRemoveTime throttle analytics to one event per 10 seconds for undo and
	 * for remove.
	 */
	protected long lastUndoTime;
	protected long lastRemoveTime;
	/**
	 * Guards showUnblockSnackbar the same way undeleteShown guards the undo snackbar.
	 */
	boolean unblockShown;
	Snackbar unblockSnackbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Passing null discards saved instance state, so the screen is always rebuilt from the
		// data store.
		super.onCreate(null);
		AppClass.trackResourceWithFlag(R.string.ga_channel_lists_edit_page, true);
		onReturnedFromLaunch();
		// Pending removals from an earlier instance must not be deleted by this one's
		// saveAndClose.
		removedLists.clear();
		undeleteSnackbar = null;
		undeleteShown = false;
		setContentView(R.layout.tab_channellists_edit);
		this.listView = (DragSortListView) this.findViewById(R.id.listview);
		this.listView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				FavList channellist = lists.remove(from);
				lists.add(to, channellist);
				refreshList();
				AppClass.trackResourceSafe(R.string.ga_position_list_move);
			}
		});
		this.listView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int position) {
				try
				{
					FavList removed = lists.remove(position);
					removedLists.add(removed);
					// remember the original position so the list can be restored there
					removed.flags = position;
			        refreshList();
					showUndeleteSnackbar();
					// Only the first remove in any 10-second window is tracked. Later removes
					// inside the window are not counted.
					if (System.currentTimeMillis() - lastRemoveTime > 10000) {
						AppClass.trackResourceSafe(R.string.ga_remove_item_from_list);
						lastRemoveTime = System.currentTimeMillis();
					}
				}
				catch (Exception ex) { /*no-op*/ }
			}
		});
		// If the store has no lists yet it is asked to load them, and the list is then read again
		// at the following step. Failures while checking or loading are ignored.
		List<FavList> storedLists = null;
		try
		{
			storedLists = AppClass.dataStore.getLists();
			if (storedLists == null || storedLists.isEmpty())
				AppClass.dataStore.loadLists(true, this);
		}
		catch (Exception ex) { /*no-op*/	 }
		lists.clear();
		lists.addAll(AppClass.dataStore.getLists());
		this.bindAdapter(lists);
		this.listView.setOnItemClickListener(this);
	}

	/**
	 * setNotifyOnChange(false) stops ArrayAdapter from redrawing on its own. Redraws come only
	 * from refreshList or refreshCurrent. The empty message is shown when there are no lists.
	 */
	private void bindAdapter(ArrayList<FavList> channelLists) {
		ChannelListAdapter adapter = new ChannelListAdapter(channelLists);
		adapter.setNotifyOnChange(false);
		this.listView.setAdapter(adapter);
		this.adapter = adapter;
		
		View emptyMsg = findViewById(R.id.emptyMsg);
		emptyMsg.setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	class ChannelListAdapter extends ArrayAdapter<FavList> {
		private ArrayList<FavList> lists;
		
		public ChannelListAdapter(ArrayList<FavList> channelLists) {
			super(ActivityChannelListsEdit.this, R.layout.row_channellist, channelLists);
			lists = channelLists;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				FavList channellist = lists.get(position);
				FrameLayout container = null;
				if (convertView instanceof FrameLayout)
					container = (FrameLayout) convertView;
				if (container == null)
					container = (FrameLayout) getLayoutInflater().inflate(R.layout.row_channellist, parent, false);
	
				container.setTag(channellist);
				TextView title = (TextView) container.findViewById(R.id.title);
				title.setText(channellist.listName);
				return container;
			} catch (Throwable e) {
			}
			return new View(getSelf());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		FavList channelList = this.adapter.getItem(position);
		openEditor(channelList);
	}
	
	/**
	 * currentActivity is set before the editor starts so the editor can refresh this screen
	 * through refreshCurrent. The list travels as the "ed" extra.
	 */
	private void openEditor(FavList channelList) {
		currentActivity = this;
		Intent intent = new Intent(this, ActivityChannelListEdit.class);
		intent.putExtra("ed", channelList);
		startActivity(intent);
		AppClass.trackResourceSafe(R.string.ga_channel_list_edit);
	}
	
	public void onClickIcoPlus(View v) {
		// Without the ListMaking feature only the first list can be created: a count of 0 opens
		// the prompt, while 1 or more goes to the purchase screen.
		if (AppClass.instance.hasFeature(ExtraType.ListMaking) || this.adapter.getCount() < 1) {
			LayoutInflater inflater = getLayoutInflater();
			final EditText input = (EditText) inflater.inflate(R.layout.text_input, null, false);
			final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.new_channel_list))
				.setView(input)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (addList(input, dialog)) {
							AppClass.trackResourceSafe(R.string.ga_list_add);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						hideKeyboard(input);
					}
				}).create();
			// Opens the soft keyboard together with the prompt so the name can be typed at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			new PromptDialogFragment(dialog).show(getSupportFragmentManager(), "prompt");
			input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard Done action adds the list as the OK button does, without its
					// tracking.
					if(actionId==EditorInfo.IME_ACTION_DONE){
						addList(input, dialog);
					}
					// Returning false leaves the default handling of the action to the editor.
					return false;
				}});
		} else {
			onClickUnblock(null);
		}
	}
	
	/**
	 * Adds a list under the typed name and closes the prompt. A blank or whitespace-only name does
	 * nothing and keeps the dialog open (false).
	 */
	private boolean addList(EditText input, DialogInterface dialog) {
		if (input.getText().toString().trim().length() > 0) {
			FavList channelList = new FavList(null);
			channelList.listName = uniqueName(input.getText().toString().trim());
			channelList.listId = AppClass.dataStore.nextListId();
			// Positions are set to one past the current count, so with 3 lists the new one gets 4.
			channelList.position = lists.size()+1;
			AppClass.dataStore.addList(channelList);
			lists.add(channelList);
			refreshList();
			dialog.dismiss();
			hideKeyboard(input);
			return true;
		}
		return false;
	}

	/**
	 * Opens the purchase screen for the ListMaking feature, passing the feature's ordinal as
	 * "kfi".
	 */
	public void onClickUnblock(View v) {
		Intent intent = new Intent(this, ActivityPurchase.class);
		intent.putExtra("kfi", ExtraType.ListMaking.ordinal());
		intent.putExtra("kj", "kj");
		startActivity(intent);
		AppClass.trackResourceSafe(R.string.ga_unlock_many_lists);
	}

	/**
	 * Appends increasing numbers until the store reports the name as free. For example, with
	 * "Sport" taken it tries "Sport2", then "Sport3". There is no upper bound on the attempts.
	 */
	protected String uniqueName(String baseName) {
		String candidate = baseName;
		int i = 2;
		while (true) {
			if (AppClass.dataStore.isListNameFree(candidate))
				break;
			candidate = baseName + (i++);
		}
		return candidate;
	}

	public void onClickEditRow(View v) {
		FavList channelList = (FavList) BitmapUtils.getTagOfType(v, FavList.class);
		this.openEditor(channelList);
	}
	
	/**
	 * Redraws the rows and toggles the empty message. Exceptions, such as a missing view, are
	 * ignored.
	 */
	public void refreshList() {
		try {
			this.adapter.notifyDataSetChanged();
			View emptyMsg = findViewById(R.id.emptyMsg);
			emptyMsg.setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			// no-op
		}
	}

	/**
	 * Does nothing when no instance is registered: the resulting NullPointerException is caught.
	 */
	public static void refreshCurrent() {
		try {
			currentActivity.adapter.notifyDataSetChanged();
			View emptyMsg = currentActivity.findViewById(R.id.emptyMsg);
			emptyMsg.setVisibility(currentActivity.adapter.isEmpty() ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			// no-op
		}
	}

	@Override
	protected void onResume() {
		// Shows the unblock snackbar when the feature is missing, and dismisses it once the
		// feature has been bought.
		try {
			boolean blocked = !AppClass.instance.hasFeature(ExtraType.ListMaking);
			if (blocked && !unblockShown)
				showUnblockSnackbar();
			else if (!blocked && unblockShown && unblockSnackbar != null)
				unblockSnackbar.dismiss();
		} catch (Exception e) { /* no-op */ }
		currentActivity = this;
		super.onResume();
		// With the "tlm.load" extra and no lists, a blank list with id 0 is stored and opened in
		// the editor. The extra is removed so this happens once per intent.
		if (getIntent().getBooleanExtra("tlm.load", false) && this.lists.isEmpty()) {
			getIntent().removeExtra("tlm.load");
			FavList toEdit = new FavList(null);
			toEdit.listId = 0;
			toEdit.listName = "";
			this.lists.add(toEdit);
			AppClass.dataStore.addList(toEdit);
			this.refreshList();
			Intent intent = new Intent(this, ActivityChannelListEdit.class);
			intent.putExtra("ed", toEdit);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points to this instance, because a newer
		// screen may already have replaced it.
		if (currentActivity == this)
			currentActivity = null;
		super.onDestroy();
	}

	public void onClickBack(View view) {
		saveAndClose();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event saves and closes. Repeated key events fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveAndClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * save all changes, close the activity
	 */
	private void saveAndClose() {
		if (removedLists.size() > 0)
			for (FavList l : this.removedLists)
				AppClass.dataStore.deleteList(l.listId);
		removedLists.clear();
		
		if (lists.size() > 0)
			AppClass.dataStore.saveLists(lists);
		
		if (!AppClass.instance.hasFeature(ExtraType.ListMaking))
			AppClass.dataStore.applyFreeListLimit();
		
		AppClass.premiumChecked = true;
		AppClass.reloadChannels = true;
		finish();
	}
	
	/**
	 * The snackbar stays until its action is used. After each undo it is shown again while
	 * removals remain.
	 */
	protected void showUndeleteSnackbar() {
		if (undeleteShown) ;
		else {
			undeleteShown = true;
			undeleteSnackbar = Snackbar.make(findViewById(R.id.root), R.string.undelete_element_label, Snackbar.LENGTH_INDEFINITE)
			.setAction(R.string.undelete_element_action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					undeleteShown = false;
					undeleteSnackbar = null;
					onClickUndelete(v);
					if (!removedLists.isEmpty())
						showUndeleteSnackbar();
				}
			})
			.setActionTextColor(getResources().getColor(R.color.unlockgreen))
			.show();
		}
	}
	
	/**
	 * Pops the most recent removal and reinserts it at its saved index if that index is still in
	 * range, otherwise at the end. For example, a list removed at index 3 when only 2 lists remain
	 * is appended.
	 */
	public void onClickUndelete(View v) {
		try {
			int idx = removedLists.size() - 1;
			if (idx >= 0) {
				FavList restored = removedLists.remove(idx);
				if (restored.flags  < lists.size())
					lists.add(restored.flags, restored);
				else
					lists.add(restored);
		        refreshList();
		        if (System.currentTimeMillis() - lastUndoTime > 10000) {
					AppClass.trackResourceSafe(R.string.ga_remove_item_back);
		        	lastUndoTime = System.currentTimeMillis();
		        }
			}
		} catch (Exception e) { /* no-op */ }
	}
	@Override
	public void onFilterChanged(ExtraType feature) {
		boolean blocked = !AppClass.instance.hasFeature(ExtraType.ListMaking);
		if (blocked && !unblockShown)
			showUnblockSnackbar();
		else if (!blocked && unblockShown && unblockSnackbar != null)
			unblockSnackbar.dismiss();
	}

	/**
	 * The action clears the flag and the reference before opening the purchase screen, so the
	 * snackbar can be shown again later.
	 */
	protected void showUnblockSnackbar() {
		if (unblockShown) ;
		else {
			unblockShown = true;
			unblockSnackbar = Snackbar.make(findViewById(R.id.root), R.string.unblock_morelist_label, Snackbar.LENGTH_INDEFINITE)
			.setAction(R.string.unblock_morelist_action, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					unblockShown = false;
					unblockSnackbar = null;
					onClickUnblock(v);
				}
			})
			.setActionTextColor(getResources().getColor(R.color.unlockgreen))
			.show();
		}
	}

	@Override
	void onReturnedFromLaunch() {
		launchedExternally = false;
		try {
			AudienceEvent pageView = new AudienceEvent(this);
			pageView.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
			pageView.addExtraParameter("Screen", getString(R.string.ga_channel_lists_edit_page));
			pageView.sendEvent();
		} catch (Exception e) { /* no-op */ }
	}

}
