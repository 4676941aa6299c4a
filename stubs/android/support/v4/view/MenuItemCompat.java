// Stand-in for the Android support library's android.support.v4.view.MenuItemCompat (not served by
// this project's registries), under the short names the app calls: b(item) shows an indeterminate
// progress spinner in place of the item's action, a(item) puts the item back.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    public static void b(MenuItem item) {
        item.setActionView(com.velsatia.JustinBieber10000Hours.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
