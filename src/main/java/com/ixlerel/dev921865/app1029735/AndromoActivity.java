/*
 * Gives the app's screens a shared start-up and Up behaviour. Subclasses answer the abstract
 * questions. onCreate uses those answers to set the layout, install R.id.toolbar as the action bar
 * and decide whether the Up arrow shows. onPostCreate then passes the theme's colorPrimary to
 * onToolbarSwatchReady. When Up is pressed, onOptionsItemSelected asks NavHelper.findParent for
 * the first loadable parent class, starts it if there is one, and finishes the current screen
 * either way.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout, makes its toolbar the action bar, and
 * takes Up to the first parent screen that R.array.activity_000_classes names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the screen that Up leads to. */
    public static class NavHelper {

        /**
         * The answer depends only on whether findParent finds a class; the navStyle argument does
         * not change it.
         */
        public boolean isParentReachable(AndromoActivity activity, String navStyle) {
            return findParent(activity) != null;
        }

        /** The first parent class other than the screen's own that can be loaded, or null. */
        static Class<?> findParent(AndromoActivity activity) {
            // The names are tried in array order and the first loadable one wins, so the order of
            // getParentClassNamesArray decides where Up leads.
            for (String name : activity.getParentClassNamesArray()) {
                // Null and empty names are skipped, and so is the screen's own class name, so Up
                // never opens a second copy of the current screen.
                if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // not part of this build; the next one is tried
                    }
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findViewById below, because the toolbar only exists once the
        // layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            // With the toolbar enabled, the layout must contain a Toolbar with id R.id.toolbar;
            // otherwise the action bar below is null.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // A detail screen shows the Up arrow even when no parent is reachable; in that case
            // pressing it only finishes the screen.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    /** The screen is built by now, so it can take the toolbar's colour for its own controls. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * The toolbar's background and foreground colours; -1 is none, and a foreground of -1 has the
     * screen take its colours from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int foregroundColor) {
    }

    /** Called when an ad that could not be shown at first has become ready. */
    public void onDelayedAdLoad() {
    }

    /**
     * Takes a string resource id; when the screen has no action bar, the window title is set
     * instead.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The screen has inflated its menu; it is shown when show is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Delegates to the framework's one-argument onCreateOptionsMenu and ignores its result;
        // the caller's show flag decides.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // findParent is consulted only when the subclass reports a reachable parent; otherwise
            // Up just finishes.
            Class<?> parent = isParentReachable() ? NavHelper.findParent(this) : null;
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of the parent and drops
                // the screens above it, rather than stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs whether or not a parent was started, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
