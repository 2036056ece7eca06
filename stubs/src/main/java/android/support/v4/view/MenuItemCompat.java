// Stand-in for the Android support library's MenuItemCompat: expandActionView() shows a menu
// item's progress action view, collapseActionView() hides it.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Starts the item's progress: shows its action view (the menu's ProgressBar). */
    public static void expandActionView(MenuItem item) {
        View actionView = item.getActionView();
        if (actionView == null) {
            return;
        }
        // Unlike the library, this also changes the action view's visibility.
        actionView.setVisibility(View.VISIBLE);
        item.expandActionView();
    }

    /** Stops the item's progress: hides its action view. */
    public static void collapseActionView(MenuItem item) {
        View actionView = item.getActionView();
        if (actionView == null) {
            return;
        }
        actionView.setVisibility(View.GONE);
        item.collapseActionView();
    }
}
