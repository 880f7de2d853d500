/*
 * The methods fall into three groups: switches (setVersionSupported, setEnabled), lookups of the
 * host view (isSupported, findContainer), and readers of its content. The readers return rect maps
 * or a synthetic view built from one. A null result means nothing could be read or built, and
 * callers must handle it.
 */
package unnamed;

import android.graphics.Point;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * The bridge to a UI toolkit that draws its own content in one Android view (Jetpack Compose),
 * which a plug-in hands in: it turns that content into rect maps (keys a, x, y, w, h and z) and
 * builds synthetic views from them.
 */
public interface ViewFinder {
    /** Whether the toolkit's version is supported; null when it could not be read. */
    void setVersionSupported(Boolean isSupported);

    void setEnabled(boolean isEnabled);

    /** A synthetic view tree built from a rect map, or null. */
    View findRootView(Map<String, Object> mergedTreeChildren);

    /** The view that holds the toolkit's content under root, or null. */
    View findContainer(View root);

    /** The rect maps of the content of view, offset by the given point, by node. */
    Map<Object, Map<String, Integer>> computeRectMap(Point offset, View view);

    /** The flat list of the content's rects, or null. */
    List<Map<String, Integer>> fetchRects();

    /** The rect map of the content of view, or null. */
    Map<String, Integer> rectMapFor(View view);

    /** Whether view holds the toolkit's content. */
    boolean isSupported(View view);
}
