package cz.galrirex.telemagazyn.model;

import org.json.JSONObject;

/**
 * One person in a programme's cast or crew. The entry under program.people holds the person's
 * id; BroadcastDetail fills in the name and the role.
 */
public class CastMember {

	/** The lists under program.people, by their JSON keys. */
	public enum Role { act, dub, dir, wrt }

	public String personId;
	public String name;
	public Role role;

	public CastMember(JSONObject entry) {
		personId = entry.optString("id", null);
	}
}
