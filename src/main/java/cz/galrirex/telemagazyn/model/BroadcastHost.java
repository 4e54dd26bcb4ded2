package cz.galrirex.telemagazyn.model;

import android.view.View;
import android.widget.ImageView;

import cz.galrirex.telemagazyn.FragmentBroadcastPage;

/**
 * The activity that holds programme pages (FragmentBroadcastPage): it hands each page its item and
 * owns the header with the date text and the icon bar.
 */
public interface BroadcastHost {

    /** The item shown on the page at this position. */
    BroadcastItem getItemAt(int position);

    /** The page at the host's current position is the one shown. */
    int currentPosition();

    /** A page has loaded its emise; the host updates its header for it. */
    void onEmiseChanged(Emise emise);

    /**
     * Tells the host that this page is ready.
     */
    void onFragmentReady(FragmentBroadcastPage fragment);

    /**
     * Empties the header's icon bar.
     */
    void clearIcons();

    /**
     * Adds an icon to the bar with its click handler and returns the ImageView added.
     */
    ImageView addIconButton(int iconRes, FragmentBroadcastPage.FragmentTag tag, View.OnClickListener click);
}
