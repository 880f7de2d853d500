/*
 * A process-wide singleton that exposes two shared ViewTraversal instances, one built with false
 * and one with true, plus a factory for ViewCollector visitors. A collector adds every visited
 * view that its predicate accepts to a list and always tells the traversal to continue, so a walk
 * with it covers the whole reachable set.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The view traversals the SDK shares: one down a view's subtree, one up a view's ancestors level
 * by level.
 */
public final class Platform {
    public static final Platform INSTANCE = new Platform();

    public final ViewTraversal viewTraversal = new ViewTraversal(false);
    public final ViewTraversal levelTraversal = new ViewTraversal(true);

    public static Platform get() {
        return INSTANCE;
    }

    /** The traversal down a view's subtree. */
    public ViewTraversal getViewTraversal() {
        return viewTraversal;
    }

    /** The traversal from a view up through its ancestors. */
    public ViewTraversal getLevel() {
        return levelTraversal;
    }

    /** A visitor that collects the views a filter accepts. */
    public static ViewCollector builder() {
        return new ViewCollector();
    }

    /** Collects the visited views that pass its filter (all views without one). */
    public static class ViewCollector extends ViewTraversal.ViewVisitor {
        /**
         * The default accepts every view. filter replaces the predicate rather than combining it
         * with the previous one, and returns this so calls can be chained.
         */
        public Predicate<View> filter = view -> true;
        public final List<View> views = new ArrayList<>();

        public ViewCollector filter(Predicate<View> filter) {
            this.filter = filter;
            return this;
        }

        @Override
        public ViewTraversal.TraversalResult visitView(View view, int depth) {
            if (filter.test(view)) {
                views.add(view);
            }
            return ViewTraversal.TraversalResult.Continue;
        }

        public boolean hasViews() {
            return !views.isEmpty();
        }

        public List<View> getViews() {
            return views;
        }
    }
}
