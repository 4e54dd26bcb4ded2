package cz.galrirex.telemagazyn.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of channels from the portal (e.g. news, sport); entries are filled only by
 * Database.getChannelGroup.
 */
public class ChannelGroup {
	public int groupId;
	public String name;
	public List<GroupEntry> entries = new ArrayList<>();

	/** From the columns groupId, name. */
	public ChannelGroup(Cursor cur) {
		// Column order matters: 0 groupId, 1 name.
		groupId = cur.getInt(0);
		name = cur.getString(1);
	}
}
