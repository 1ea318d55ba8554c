package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the toolbar and player control colours.
 */
public final class ThemeUtils {

    /**
     * @return the resource id the theme attribute refers to, 0 if it does not resolve
     */
    public static int getAttributeResourceId(Context c, int attr) {
        TypedValue tv = new TypedValue();
        if (c.getTheme().resolveAttribute(attr, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    /**
     * @return c with the style applied on top of its theme
     */
    public static Context wrapTheme(Context c, int styleRes) {
        return new ContextThemeWrapper(c, styleRes);
    }

    /**
     * @return the default colour of textColorPrimary in the themed context (the icon and text
     * colour on the toolbar)
     */
    public static int getControlColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * @return textColorSecondary of the themed context, else activeColor at 50 % alpha
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }

    /**
     * @return the colour the theme attribute resolves to (the default colour of a colour state
     * list), 0 if it does not resolve
     */
    public static int getAttrColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
