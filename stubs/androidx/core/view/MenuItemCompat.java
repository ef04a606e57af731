// Stand-in for androidx.core's MenuItemCompat: only getActionProvider, read from the platform
// MenuItem (see ActionProvider in this package).
package androidx.core.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** The item's action provider when it is an androidx ActionProvider, else null. */
    public static ActionProvider getActionProvider(MenuItem item) {
        android.view.ActionProvider provider = item.getActionProvider();
        return provider instanceof ActionProvider ? (ActionProvider) provider : null;
    }
}
