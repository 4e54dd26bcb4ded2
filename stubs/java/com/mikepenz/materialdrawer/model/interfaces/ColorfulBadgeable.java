// Stand-in for the MaterialDrawer library's badge interface (com.mikepenz.materialdrawer.model.interfaces.ColorfulBadgeable).
package com.mikepenz.materialdrawer.model.interfaces;

/**
 * A drawer item that can show a coloured badge; the with-methods return the item itself.
 */
public interface ColorfulBadgeable<T> {

    String getBadge();

    void setBadge(String badge);

    T withBadge(String badge);

    int getBadgeTextColor();

    void setBadgeTextColor(int badgeTextColor);

    T withBadgeTextColor(int badgeTextColor);

    int getBadgeBackgroundResource();

    void setBadgeBackgroundResource(int badgeBackgroundResource);

    T withBadgeBackgroundResource(int badgeBackgroundResource);
}
