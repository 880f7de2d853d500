// Stand-in for androidx.core.view.ActionProvider (AndroidX core, not reachable here): the action
// view provider of a menu item.
package unnamed;

/** Provides a menu item's action view. */
public abstract class ActionProviderCompat {
}
