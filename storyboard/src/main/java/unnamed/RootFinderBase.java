/*
 * getRootViews drives the subclass hook. The Source loads a holder on every call, and only a
 * non-null holder reaches findRootViews. A null holder and a null list from the hook both become
 * the immutable empty list, so callers never get null.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Finds the root objects of the app's windows in an object that a source loads.
 */
public abstract class RootFinderBase {
    public final Source source;

    public RootFinderBase(Source source) {
        this.source = source;
    }

    /** The root objects of the windows held by the loaded object. */
    public abstract List<Object> findRootViews(Object holder);

    /** Loads the holder and finds its windows' roots; an empty list when there are none. */
    public List<Object> getRootViews() {
        Object holder = source.load();
        List<Object> roots = holder == null ? null : findRootViews(holder);
        return roots == null ? Collections.emptyList() : roots;
    }

    /** Gives the object that holds the windows. */
    public interface Source {
        Object load();
    }
}
