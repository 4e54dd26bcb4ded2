/*
 * Builds the row view for a footer drawer item. convertView inflates a layout picked by API level
 * and resolves background, text and icon colors, each from an explicit color, a color resource or
 * a theme attribute with a library default. It then binds the name with a color state list. The
 * badge members required by ColorfulBadgeable keep no state: getters return constants and setters
 * and with-methods store nothing. The private ViewHolder caches the root view and the name
 * TextView and is set as the view's tag.
 */
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.materialdrawer.R;
import com.mikepenz.materialdrawer.model.interfaces.ColorfulBadgeable;
import com.mikepenz.materialdrawer.util.UIUtils;

public class PrimaryFooterDrawerItem extends BaseDrawerItem<PrimaryFooterDrawerItem> implements ColorfulBadgeable<PrimaryFooterDrawerItem> {

  @Override
  public View convertView(LayoutInflater inflater, View convertView, ViewGroup parent) {
    //get the context
    Context ctx = parent.getContext();

    //create the viewHolder
    convertView = inflater.inflate(getLayoutRes(), parent, false);
    // The incoming convertView is overwritten by a fresh inflation, so every call builds a new
    // view and holder rather than reusing a recycled one.
    ViewHolder viewHolder = new ViewHolder(convertView);
    convertView.setTag(viewHolder);

    //get the correct color for the background
    int selectedColor = UIUtils.decideColor(ctx, getSelectedColor(), getSelectedColorRes(), R.attr.material_drawer_selected, R.color.material_drawer_selected);
    //get the correct color for the text
    int color = (isEnabled()) ? UIUtils.decideColor(ctx, getTextColor(), getTextColorRes(),R.attr.material_drawer_primary_text, R.color.material_drawer_primary_text) : UIUtils.decideColor(ctx, getDisabledTextColor(), getDisabledTextColorRes(), R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
    //get the correct color for the selected text
    int selectedTextColor = UIUtils.decideColor(ctx, getSelectedTextColor(), getSelectedTextColorRes(), R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);
    //get the correct color for the icon
    int iconColor = (isEnabled()) ? UIUtils.decideColor(ctx, getIconColor(), getIconColorRes(), R.attr.material_drawer_primary_icon, R.color.material_drawer_primary_icon) : UIUtils.decideColor(ctx, getDisabledIconColor(), getDisabledIconColorRes(), R.attr.material_drawer_hint_text, R.color.material_drawer_hint_text);
    //get the correct color for the selected icon
    int selectedIconColor = UIUtils.decideColor(ctx, getSelectedIconColor(), getSelectedIconColorRes(), R.attr.material_drawer_selected_text, R.color.material_drawer_selected_text);

    //set the background for the item
    UIUtils.setBackground(viewHolder.view, UIUtils.getDrawerItemBackground(selectedColor));
    //set the text for the name
    if (getNameRes() != -1) {
      // A name resource id other than -1 takes precedence; only when it is -1 is the plain name
      // string shown.
      viewHolder.name.setText(getNameRes());
    } else {
      viewHolder.name.setText(getName());
    }
    //set the colors for textViews
    viewHolder.name.setTextColor(UIUtils.getTextColorStateList(color, selectedTextColor));

    UIUtils.decideIcon(ctx, getIcon(), getIconRes(), iconColor, isIconTinted());
    UIUtils.decideIcon(ctx, getSelectedIcon(), getSelectedIconRes(), selectedIconColor, isIconTinted());

    return convertView;
  }

  @Override
  public int getLayoutRes() {
    // KITKAT is API 19, so API 20 and newer use the material item layout while API 19 and older
    // use the footer layout.
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? R.layout.material_drawer_item_primary : R.layout.footer_item_primary;
  }

  @Override
  public String getType() {
    return "PRIMARY_ITEM";
  }

  @Override
  public String getBadge() {
    return null;
  }

  @Override
  public void setBadge(String badge) {

  }

  @Override
  public PrimaryFooterDrawerItem withBadge(String badge) {
    // Returns this unchanged so builder-style chains keep working even though no badge is stored.
    return this;
  }

  @Override
  public int getBadgeTextColor() {
    return Color.BLACK;
  }

  @Override
  public void setBadgeTextColor(int badgeTextColor) {

  }

  @Override
  public PrimaryFooterDrawerItem withBadgeTextColor(int badgeTextColor) {
    return this;
  }

  @Override
  public int getBadgeBackgroundResource() {
    // Reports 0 as the badge background resource; Android never assigns 0 as a valid resource id.
    return 0;
  }

  @Override
  public void setBadgeBackgroundResource(int badgeBackgroundResource) {

  }

  @Override
  public PrimaryFooterDrawerItem withBadgeBackgroundResource(int badgeBackgroundResource) {
    return this;
  }

  /**
   * Looks up the name TextView once when the holder is created, and keeps the root view for
   * setting the background.
   */
  private static class ViewHolder {
    private TextView name;
    private View view;

    private ViewHolder(View view) {
      this.view = view;
      this.name = (TextView) view.findViewById(R.id.name);
    }
  }
}
