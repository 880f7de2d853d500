// Stand-in for androidx.appcompat.view.menu.MenuBuilder (AndroidX appcompat, not reachable here;
// `e` is the name the app's shrinker gave it, `M` its performItemAction).
package androidx.appcompat.view.menu;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/** A menu's items; performing an item's action hands it to the menu's callback. */
public class e {
    /** Receives the items whose action is performed. */
    public interface Callback {
        boolean onMenuItemSelected(e menu, MenuItem item);
    }

    public final List<MenuItem> items = new ArrayList<>();
    public Callback callback;

    public int size() {
        return items.size();
    }

    public MenuItem getItem(int index) {
        return items.get(index);
    }

    /**
     * Performs the item's action: a missing or disabled item does nothing and gives false,
     * otherwise the callback decides. presenter and flags tell who asked and how to close.
     */
    public boolean M(MenuItem item, i presenter, int flags) {
        if (item == null || !item.isEnabled()) {
            return false;
        }
        // Only asks the callback; MenuBuilder also runs the item's click listener, intent or
        // submenu and closes per flags.
        return callback != null && callback.onMenuItemSelected(this, item);
    }
}
