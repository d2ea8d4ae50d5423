/*
 * Gives the app's screens a common base. onCreate sets the layout through the subclass's
 * setContentLayout, onPostCreate applies colours once the subclass has built its views, and
 * onRestart reloads the ad banner. Subclasses supply the title, type, navigation choice and
 * layout, and may override the colour and banner hooks, which do nothing here.
 */
package com.dalvitix.americangospelmusic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's layout, title and colours and gives the screens
 * the hooks they override.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Decides from a screen's navigation mode whether it shows the navigation that slides out from
     * the left side of the screen; the mode "none" shows none.
     */
    public static class NavigationHelper {
        public boolean shouldShow(Activity activity, String mode) {
            // Compares with the constant first, so a null mode counts as not "none" and the
            // navigation is shown.
            return !"none".equals(mode);
        }
    }

    /** The simple class names of this app's screens (activity_000_classes). */
    public abstract String[] getActivityClassNames();

    protected abstract String getActivityTitle();

    protected abstract String getActivityType();

    /** Sets the screen's content view; called by onCreate. */
    protected abstract void setContentLayout();

    protected abstract boolean shouldShowNavigation();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the framework's onCreate has finished, so the window exists when the layout
        // is set, and before any code a subclass puts after its own super call.
        setContentLayout();
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflates exist when the colours are
     * applied. -1 means the colours come from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }

    /** A screen that comes back to the front reloads its ad banner. */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshAdBanner();
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens reload their own banner after calling this. */
    public void refreshAdBanner() {
    }

    /** Screens that colour their own views override this; the base has none to colour. */
    protected void applyColors(int primary, int accent) {
    }

    protected boolean finishCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Hands the menu to FragmentActivity's own onCreateOptionsMenu, skipping any override in
        // the subclass, and returns its answer.
        return super.onCreateOptionsMenu(menu);
    }
}
