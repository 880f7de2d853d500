// Stand-in for androidx.appcompat.view.menu.MenuPresenter (AndroidX appcompat, not reachable here;
// `i` is the name the app's shrinker gave it: f = expandItemActionView, g = collapseItemActionView,
// i = initForMenu).
package androidx.appcompat.view.menu;

import android.content.Context;

/** Presents a menu. */
public interface i {
    boolean f(e menu, g item);

    boolean g(e menu, g item);

    void i(Context context, e menu);
}
