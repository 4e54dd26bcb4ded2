// Stand-in for the MaterialDrawer library's drawer item base (com.mikepenz.materialdrawer.model.BaseDrawerItem).
package com.mikepenz.materialdrawer.model;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A drawer row's name, icons and colours. A colour of 0 and a resource of -1 mean "not set", so
 * the row falls back to the theme or the library's default colours.
 */
public abstract class BaseDrawerItem<T> {
    protected String name;
    protected int nameRes = -1;
    protected Drawable icon;
    protected int iconRes = -1;
    protected Drawable selectedIcon;
    protected int selectedIconRes = -1;
    protected boolean enabled = true;
    protected boolean iconTinted;

    protected int selectedColor;
    protected int selectedColorRes = -1;
    protected int textColor;
    protected int textColorRes = -1;
    protected int disabledTextColor;
    protected int disabledTextColorRes = -1;
    protected int selectedTextColor;
    protected int selectedTextColorRes = -1;
    protected int iconColor;
    protected int iconColorRes = -1;
    protected int disabledIconColor;
    protected int disabledIconColorRes = -1;
    protected int selectedIconColor;
    protected int selectedIconColorRes = -1;

    public abstract View convertView(LayoutInflater inflater, View convertView, ViewGroup parent);

    public abstract int getLayoutRes();

    public abstract String getType();

    @SuppressWarnings("unchecked")
    public T withName(int nameRes) { this.nameRes = nameRes; return (T) this; }

    public String getName() { return name; }
    public int getNameRes() { return nameRes; }
    public Drawable getIcon() { return icon; }
    public int getIconRes() { return iconRes; }
    public Drawable getSelectedIcon() { return selectedIcon; }
    public int getSelectedIconRes() { return selectedIconRes; }
    public boolean isEnabled() { return enabled; }
    public boolean isIconTinted() { return iconTinted; }

    public int getSelectedColor() { return selectedColor; }
    public int getSelectedColorRes() { return selectedColorRes; }
    public int getTextColor() { return textColor; }
    public int getTextColorRes() { return textColorRes; }
    public int getDisabledTextColor() { return disabledTextColor; }
    public int getDisabledTextColorRes() { return disabledTextColorRes; }
    public int getSelectedTextColor() { return selectedTextColor; }
    public int getSelectedTextColorRes() { return selectedTextColorRes; }
    public int getIconColor() { return iconColor; }
    public int getIconColorRes() { return iconColorRes; }
    public int getDisabledIconColor() { return disabledIconColor; }
    public int getDisabledIconColorRes() { return disabledIconColorRes; }
    public int getSelectedIconColor() { return selectedIconColor; }
    public int getSelectedIconColorRes() { return selectedIconColorRes; }
}
