/*
 * Pairs a test for one kind of root view with a lookup of its window object.
 */
package unnamed;

import android.view.View;

/**
 * Recognises a kind of window root view and gives the object that stands for its window.
 */
public interface RootViewHandler {
    boolean isDecorView(View view);

    Object getWindowObject(View view);
}
