// Stand-in for androidx.core.internal.view.SupportMenuItem (AndroidX core, not reachable here): a
// menu item that takes AndroidX action providers and the API 26 setters on any API level.
package unnamed;

import android.view.MenuItem;

/** A MenuItem with the support setters; the others come from MenuItem. */
public interface SupportMenuItem extends MenuItem {
    /**
     * Returns MenuItem here, unlike AndroidX SupportMenuItem, which returns SupportMenuItem, so
     * chained support setters need a cast.
     */
    MenuItem setSupportActionProvider(ActionProviderCompat provider);
}
