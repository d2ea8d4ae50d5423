/*
 * Stand-in for the support library's MenuItemCompat (served only as an AAR): expandActionView shows
 * the item's progress (its action view, a ProgressBar), collapseActionView puts the item back.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
