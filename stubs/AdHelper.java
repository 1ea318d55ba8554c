package com.obmeren.lsdthunderclouds;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The ad container is emptied and hidden.
 */
public final class AdHelper {

    /**
     * Loads nothing; an ad container is emptied and hidden.
     */
    public static void loadAd(Activity a, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing.
     */
    public static void refresh() {
    }
}
