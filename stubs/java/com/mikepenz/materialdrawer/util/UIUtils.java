// Stand-in for the MaterialDrawer library's view helpers (com.mikepenz.materialdrawer.util.UIUtils).
package com.mikepenz.materialdrawer.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

public class UIUtils {

    /**
     * The colour itself if set (non-zero), else the colour resource if set (not -1), else the
     * theme attribute, else the default colour resource.
     */
    public static int decideColor(Context ctx, int color, int colorRes, int attr, int defColorRes) {
        if (color != 0)
            return color;
        if (colorRes != -1)
            return ctx.getColor(colorRes);
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                return value.data;
            if (value.resourceId != 0)
                return ctx.getColor(value.resourceId);
        }
        return ctx.getColor(defColorRes);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** Transparent, filled with the selected colour while the row is selected or pressed. */
    public static StateListDrawable getDrawerItemBackground(int selectedColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(selectedColor));
        states.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    public static ColorStateList getTextColorStateList(int color, int selectedColor) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{selectedColor, color});
    }

    /**
     * The icon if given, else the icon resource if set (not -1), else null; tinted with the colour
     * when asked.
     */
    public static Drawable decideIcon(Context ctx, Drawable icon, int iconRes, int color, boolean tint) {
        Drawable result = icon;
        if (result == null && iconRes != -1)
            result = ctx.getDrawable(iconRes);
        if (result != null && tint) {
            result = result.mutate();
            result.setTint(color);
        }
        return result;
    }
}
