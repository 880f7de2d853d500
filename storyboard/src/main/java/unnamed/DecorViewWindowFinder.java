/*
 * Reads a DecorView's Window by reflection, through a Field given at construction.
 */
package unnamed;

import android.view.View;

import java.lang.reflect.Field;

/**
 * Finds the Window of a DecorView root (read from the DecorView's window field).
 */
public class DecorViewWindowFinder implements RootViewHandler {
    public final Class decorClass;
    public final Field windowField;

    public DecorViewWindowFinder(Class decorClass, Field windowField) {
        this.decorClass = decorClass;
        this.windowField = windowField;
    }

    @Override
    public boolean isDecorView(View view) {
        // Either lookup can be null when it wasn't found, and then no view is claimed.
        return decorClass != null && windowField != null && decorClass.isInstance(view);
    }

    /** The view's Window, or null when it can't be read. */
    @Override
    public Object getWindowObject(View view) {
        try {
            return windowField.get(view);
        } catch (Exception e) {
            return null;
        }
    }
}
