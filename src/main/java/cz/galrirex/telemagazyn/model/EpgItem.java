package cz.galrirex.telemagazyn.model;

/**
 * A row of a programme guide: what the row shows as its name and its category.
 */
public interface EpgItem {

    String getName();

    /**
     * The category text of the row.
     */
    String getCategory();
}
