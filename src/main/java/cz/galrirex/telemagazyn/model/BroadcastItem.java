package cz.galrirex.telemagazyn.model;

/**
 * Anything a programme page can be opened for; the page shows the airing it stands for.
 */
public interface BroadcastItem {

    /**
     * The airing the page shows for this item.
     */
    Emise getEmise();
}
