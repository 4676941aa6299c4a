// Stand-in for the Android support library's android.support.v4.view.MenuItemCompat (not served by
// this project's registries), with the members the app calls: an item's action view is set from a
// layout or a view, or taken away with null.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
