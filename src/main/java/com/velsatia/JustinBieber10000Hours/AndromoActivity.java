package com.velsatia.JustinBieber10000Hours;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, gives it an action bar with its title and
 * an Up button when a parent screen can be reached, and hands the bar's colors to the screen
 * once it is built.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Decides whether a screen's parent can be reached, for the "material" Up button of the
     * action bar: one of the screen's parent class names must name a class of the app.
     */
    public static class ParentChecker {
        /**
         * Only the "material" style with an AndromoActivity context can qualify. Any other style
         * or context counts as unreachable, whatever parent names exist.
         */
        public boolean isReachable(Context context, String style) {
            return "material".equals(style) && context instanceof AndromoActivity
                    && parentClass((AndromoActivity) context) != null;
        }
    }

    /**
     * The first name that loads as a class wins and later names are never tried. Names that fail
     * to load are skipped, and an empty array or no loadable name gives null.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the screens this one may go up to.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its layout before the action bar is fetched, so the bar is configured
        // on the finished window.
        setContentView();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up flag is set whether or not the bar was hidden just before.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The screen is built by now; its controls take the action bar's colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 passes no title color, so only the background, taken from colorPrimary, is given.
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called with the action bar's background and title colors; -1 for none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    /**
     * Finishes the options menu the screen inflated: its icons take the action bar's title color.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The icon color is the foreground of the style named by the toolbar_theme attribute.
        final int color = ThemeUtils.getForegroundColor(ThemeUtils.obtainStyle(this,
                ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme)));
        for (int i = 0; i < menu.size(); i++) {
            final Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() keeps the tint on this menu's drawable. Drawables loaded from resources
                // may share state with other uses of the same icon.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        // This is an overload, not an override. Screens call it with their own inflater after
        // inflating, and it ends in the platform's handler.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = parentClass(this);
            if (parent != null) {
                // CLEAR_TOP brings back a running parent and finishes the screens above it,
                // instead of stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen finishes even when no parent class loads, so Up then acts like going
            // back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // This is final, so subclasses retain state through onRetainCustomNonConfigurationInstance
        // instead. The default null retains nothing.
        return onRetainCustomNonConfigurationInstance();
    }
}
