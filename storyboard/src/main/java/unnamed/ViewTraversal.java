/*
 * traverse chooses the direction: an upward walk follows getParentView from the start view, and a
 * downward walk recurses through walk, which visits a view and then its children in index order.
 * BaseViewTraversal visitors also get a selector built level by level, where each child's selector
 * is its parent's plus SEPARATOR plus its own level. They are also told before and after a group's
 * children are walked. A Stop result unwinds the whole recursion by returning false through every
 * walk call.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks views for a visitor: down a view's subtree (parents before children), or, for an upward
 * traversal, from a view up through its ancestors.
 */
public class ViewTraversal {
    /** True to walk from the view up through its ancestors instead of down its subtree. */
    public final boolean upward;

    public ViewTraversal() {
        this(false);
    }

    public ViewTraversal(boolean upward) {
        this.upward = upward;
    }

    /** Runs the visitor over the views from root; a Stop ends the walk. */
    public void traverse(View root, Traversal traversal) {
        if (root == null || traversal == null) {
            return;
        }
        if (upward) {
            int depth = 0;
            for (View view = root; view != null; view = ViewUtils.getParentView(view)) {
                // Depth counts up from 0 at the start view, and the selector is null here;
                // IgnoreChildren ends an upward walk just as Stop does.
                if (visit(traversal, view, null, depth++) != TraversalResult.Continue) {
                    return;
                }
            }
            return;
        }
        if (!(traversal instanceof BaseViewTraversal)) {
            // Plain visitors get no selector or config, so no selector work is done for them.
            walk(traversal, root, null, null, 0);
            return;
        }
        ContentCaptureConfig config = SelectorBuilder.of(((BaseViewTraversal) traversal).getCaptureConfig()).config;
        // The start view's selector includes all of its ancestors, so a walk begun in the middle
        // of the tree still yields full selectors.
        walk(traversal, root, selectorOf(root, config), config, 0);
    }

    /** The selector of a view whose walk starts at it: its levels up to the outermost view. */
    public static String selectorOf(View view, ContentCaptureConfig config) {
        SelectorBuilder builder = SelectorBuilder.of(config);
        for (View v = view; v != null; v = ViewUtils.getParentView(v)) {
            builder.add(v);
        }
        return builder.build();
    }

    /**
     * Returns false only after a Stop, which tells each caller up the recursion to return at once.
     * With a BaseViewTraversal, selector must be non-null because the children's selectors are
     * built from it.
     */
    public final boolean walk(Traversal traversal, View view, String selector, ContentCaptureConfig config, int depth) {
        TraversalResult result = visit(traversal, view, selector, depth);
        if (result == TraversalResult.Stop) {
            return false;
        }
        if (result == TraversalResult.IgnoreChildren || !(view instanceof ViewGroup)) {
            // Returning true here lets the parent go on to this view's siblings.
            return true;
        }
        ViewGroup group = (ViewGroup) view;
        BaseViewTraversal base = traversal instanceof BaseViewTraversal ? (BaseViewTraversal) traversal : null;
        if (base != null) {
            base.onParentStart(group);
        }
        // The finally block makes onParentTraversed follow onParentStart even when a Stop returns
        // early or a visitor throws.
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                String childSelector = null;
                if (base != null) {
                    String level = SelectorBuilder.level(child, config);
                    // Example: parent selector "A" and child level "B" give "A" + SEPARATOR + "B";
                    // an empty parent selector gives just "B".
                    childSelector = selector.isEmpty() ? level : selector + SelectorBuilder.SEPARATOR + level;
                }
                if (!walk(traversal, child, childSelector, config, depth + 1)) {
                    return false;
                }
            }
        } finally {
            if (base != null) {
                base.onParentTraversed(group);
            }
        }
        return true;
    }

    public static TraversalResult visit(Traversal traversal, View view, String selector, int depth) {
        if (traversal instanceof BaseViewTraversal) {
            return ((BaseViewTraversal) traversal).visit(selector, ViewUtils.getViewId(view), view, depth);
        }
        // Any visitor that is not a BaseViewTraversal must be a ViewVisitor, otherwise this cast
        // throws.
        return ((ViewVisitor) traversal).visitView(view, depth);
    }

    /** What the walk does after a view. */
    public enum TraversalResult {
        Continue,
        /**
         * Skips this view's subtree in a downward walk, but its siblings are still visited.
         */
        IgnoreChildren,
        Stop
    }

    /** What a masking traversal collects: masked canvas regions (asterisks) or masked views (encryption). */
    public enum TraversalMode {
        CanvasMaskingTraversal,
        ViewMaskingTraversal
    }

    /** A visitor that a traversal runs. */
    public interface Traversal {
    }

    /** A visitor that gets each view and its depth. */
    public abstract static class ViewVisitor implements Traversal {
        public abstract TraversalResult visitView(View view, int depth);
    }

    /**
     * A visitor that also gets each view's selector (built with getCaptureConfig(), or the id and
     * class name when that is null) and its id name, and hears when a group's children start and end.
     */
    public abstract static class BaseViewTraversal implements Traversal {
        public abstract ContentCaptureConfig getCaptureConfig();

        public abstract TraversalOptions getOptions();

        public abstract TraversalResult visit(String selector, String viewId, Object view, int depth);

        public void onParentStart(Object view) {
        }

        public void onParentTraversed(Object view) {
        }
    }

    /** What a visitor masks: whole views, or the texts drawn on the canvas. */
    public static class TraversalOptions {
        public final boolean maskViews;
        public final boolean maskCanvas;

        public TraversalOptions(boolean maskViews, boolean maskCanvas) {
            this.maskViews = maskViews;
            this.maskCanvas = maskCanvas;
        }

        public static class Builder {
            public boolean maskViews;
            /**
             * A default builder masks canvas texts but not whole views.
             */
            public boolean maskCanvas = true;

            public TraversalOptions build() {
                return new TraversalOptions(maskViews, maskCanvas);
            }
        }
    }
}
