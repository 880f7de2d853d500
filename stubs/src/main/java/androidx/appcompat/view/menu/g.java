// Stand-in for androidx.appcompat.view.menu.MenuItemImpl (AndroidX appcompat, not reachable here;
// `g` is the name the app's shrinker gave it). Only its type is used.
package androidx.appcompat.view.menu;

/** An item of a MenuBuilder. */
public abstract class g {
}
