// Stand-in for the Android support library's MenuItemCompat as an obfuscated build names it (g):
// b() shows a menu item's progress action view, a() hides it.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g {

    private g() {
    }

    /** Starts the item's progress: shows its action view (the menu's ProgressBar). */
    public static void b(MenuItem item) {
        View actionView = item.getActionView();
        if (actionView == null) {
            return;
        }
        actionView.setVisibility(View.VISIBLE);
        item.expandActionView();
    }

    /** Stops the item's progress: hides its action view. */
    public static void a(MenuItem item) {
        View actionView = item.getActionView();
        if (actionView == null) {
            return;
        }
        actionView.setVisibility(View.GONE);
        item.collapseActionView();
    }
}
