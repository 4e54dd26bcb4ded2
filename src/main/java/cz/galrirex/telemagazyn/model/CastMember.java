package cz.galrirex.telemagazyn.model;

import org.json.JSONObject;

/**
 * One person in a programme's cast or crew. The entry under program.people holds the person's
 * id (and an actor's character); BroadcastDetail fills in the name and the role.
 */
public class CastMember {

	/** The lists under program.people, by their JSON keys. */
	public enum Role { act, dub, dir, wrt }

	public String personId;
	public String name;
	/**
	 * Null until BroadcastDetail sets it; getRole then gives null.
	 */
	public Role role;
	/** The character an actor plays, null when not given. */
	public String character;

	public CastMember(JSONObject entry) {
		// A missing "id" or "character" gives null.
		personId = entry.optString("id", null);
		character = entry.optString("character", null);
	}

	public boolean isCharacterRole() {
		// An empty character counts as none.
		return role == Role.act && character != null && character.length() > 0;
	}

	/** The character of an actor who plays one, else the function; null for an actor without one. */
	public String getRole() {
		if (isCharacterRole())
			return character;
		if (role == Role.dub)
			return "dubbing";
		if (role == Role.dir)
			return "reżyseria";
		if (role == Role.wrt)
			return "scenariusz";
		return null;
	}

	/** The first letters of the first and the last word of the name, in capitals. */
	public String getInitials() {
		// The name needs at least one non-blank character, else substring throws. " jan  kowalski
		// nowak " gives "JN".
		String[] words = name.trim().split("\\s+");
		String initials = words[0].substring(0, 1);
		if (words.length > 1)
			initials += words[words.length - 1].substring(0, 1);
		return initials.toUpperCase();
	}
}
