/*
 * Stand-in for the support library's menu-item helper under the renamed name the code calls:
 * b shows the item's progress (expands its action view, a ProgressBar), a puts the item back.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
