/*
 * Abstract base for the playlist screens. onCreate calls the subclass's setContentView() and turns
 * on the Up arrow only when there is an action bar, the toolbar is enabled and the subclass
 * reports its parent as reachable. onPostCreate then passes the theme's primary colour and white
 * to onToolbarSwatchReady. Subclasses supply the parent class names, and both the reachability
 * helper and getSupportParentActivityIntent use only the first entry.
 */
package com.GalreNia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every playlist screen. It lays the screen out through setContentView(), titles the
 * action bar, offers Up to the first parent named by getParentClassNamesArray, and hands the
 * toolbar colours to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen is one this app can open, so that Up leads
     * somewhere.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String style) {
            // The cast throws ClassCastException for an activity that does not extend
            // AndromoActivity.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // resolveActivity returns null when no installed component matches the class name. A
            // parent that is not declared gives false, and so does a null or empty array.
            return (parents != null && parents.length > 0 &&
                    activity.getPackageManager().resolveActivity(
                            new Intent().setClassName(activity, parents[0]), 0) != null);
        }
    }

    public abstract String[] getParentClassNamesArray();

    /**
     * This only gates the Up arrow in onCreate. getSupportParentActivityIntent does not consult
     * it.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int vibrantColor, int mutedColor);

    protected abstract boolean getHandleCustomWindowColor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses build their layout here, before the action bar is read.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null && isToolbarEnabled() && isParentReachable()) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar has no image to take a palette from, so its theme colour serves as the vibrant
     * swatch, with white as the muted one.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), Color.WHITE);
    }

    /**
     * Up returns to the first parent screen.
     */
    @Override public Intent getSupportParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        // A null return tells the support library there is no parent, so Up has nowhere to go when
        // the array is null or empty.
        return (parents != null && parents.length > 0 ? new Intent().setClassName(this, parents[0]) : null);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }
}
