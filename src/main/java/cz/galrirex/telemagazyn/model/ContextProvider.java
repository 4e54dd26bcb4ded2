package cz.galrirex.telemagazyn.model;

import android.content.Context;

/**
 * Anything that can hand out a Context (screens pass themselves to the ad helpers).
 */
public interface ContextProvider {

	/**
	 * The Context of whatever provides it.
	 */
	Context getContext();
}
