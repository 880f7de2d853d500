// Stand-in for androidx.appcompat.view.menu.ShowableListMenu (AndroidX appcompat, not reachable
// here). Only its type is used.
package unnamed;

/** A list menu that can be shown. */
public interface MenuPopupContract {
}
