package com.obmeren.lsdthunderclouds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content view, installs the support toolbar as the action bar and
 * shows the Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @param a the activity
         * @param style the app style (unused)
         * @return true if a is an AndromoActivity and one of its parent class names names a loadable
         * class other than its own
         */
        public boolean isReachable(Activity a, String style) {
            if (!(a instanceof AndromoActivity)) {
                return false;
            }
            for (String className : ((AndromoActivity) a).getParentClassNamesArray()) {
                try {
                    if (Class.forName(className) != a.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of the app: not a parent
                }
            }
            return false;
        }
    }

    /**
     * The content view is set before the screen's own onCreate finds its views.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds nothing to the screen's menu.
     *
     * @param isDetail unused
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home (the Up arrow) finishes the screen when a parent can be reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for toolbar colours taken from an image palette; the base has no palette and never
     * calls it.
     */
    protected void onToolbarSwatchReady(int barColor, int textColor) {
    }

    /**
     * Hook for a delayed ad load; no ads are loaded, so it is never called.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
