package com.obmeren.lsdthunderclouds;

import android.content.Context;

/**
 * App-wide colour and name lookups.
 */
public final class AppColors {

    /**
     * @return the theme's colorAccent
     */
    public static int getDefaultAccentColor(Context c) {
        return ThemeUtils.getAttrColor(c, R.attr.colorAccent);
    }

    /**
     * @param accentColor unused
     * @return the application label
     */
    public static String getAppName(Context c, int accentColor) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
