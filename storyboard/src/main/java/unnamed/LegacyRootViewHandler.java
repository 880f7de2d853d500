/*
 * Adds nothing to DecorViewWindowFinder; it passes the inner decor class and its outer-instance
 * field straight to the parent constructor.
 */
package unnamed;

import java.lang.reflect.Field;

/**
 * Finds the Window of a root on API 28 and below, where the decor view class is an inner class of
 * the window: its enclosing instance (outerField) is the window.
 */
public class LegacyRootViewHandler extends DecorViewWindowFinder {

    public LegacyRootViewHandler(Class innerClass, Field outerField) {
        super(innerClass, outerField);
    }
}
