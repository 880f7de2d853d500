/*
 * Fallback root handler: any non-null root view qualifies and stands for its own window.
 */
package unnamed;

import android.view.View;

/**
 * Takes any root view (a popup or toast without a Window) as its own window object.
 */
public class DefaultRootViewHandler implements RootViewHandler {

    @Override
    public boolean isDecorView(View view) {
        return view != null;
    }

    @Override
    public Object getWindowObject(View view) {
        return view;
    }
}
