package cz.galrirex.telemagazyn.model;

/**
 * One channel of a ChannelGroup, by its remote id.
 */
public class GroupEntry {
	/**
	 * The channel's remote id.
	 */
	public int channelId;

	public GroupEntry(int channelId) {
		this.channelId = channelId;
	}
}
