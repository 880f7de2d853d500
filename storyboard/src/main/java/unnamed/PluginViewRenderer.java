/*
 * Locates a Flutter view under the current activity's root and turns its content into a nested map
 * of rectangles. The map comes from the view's accessibility node provider when it has one,
 * otherwise from the view's own bounds. Later the code rebuilds such maps into hierarchies of
 * measured, laid-out FrameLayouts. createRootView reports through a draw callback, and
 * ViewSnapshot keeps the map and builds its views lazily. Map coordinates are absolute screen
 * positions, made parent-relative only when views are built.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bridge to Flutter content ("F-Plugin", service 32): finds Flutter's render surface, reads the
 * rect tree of its content from the semantics nodes that Flutter publishes for accessibility, and
 * builds synthetic views from such trees, so that touches and masks can address the content.
 */
public class PluginViewRenderer implements ViewRenderer {
    public static final Logger LOG = LoggerFactory.getLogger(PluginViewRenderer.class);
    public static final String FLUTTER_PACKAGE = "io.flutter.";
    public static final int MAX_DEPTH = 30;

    public final ServiceLocator services;

    public PluginViewRenderer(ServiceLocator services) {
        this.services = services;
    }

    /** Whether the view is one of Flutter's views (FlutterView, FlutterSurfaceView ...). */
    public static boolean isFlutterView(View view) {
        return view != null && view.getClass().getName().startsWith(FLUTTER_PACKAGE);
    }

    /** The Flutter view of the current window, or null. */
    public View findRenderSurface() {
        // Without an activity context from service 1 the search starts at a null root; MAX_DEPTH
        // is passed as its depth limit and only Flutter views match.
        ActivityContext context = (ActivityContext) services.getService(1);
        View root = context != null ? context.getRootView() : null;
        return ViewUtils.findView(root, MAX_DEPTH, PluginViewRenderer::isFlutterView);
    }

    /** Whether the view is a Flutter view that is attached and laid out. */
    public boolean isViewReady(View view) {
        return isFlutterView(view) && view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Reads the rect tree of the view's content (its semantics nodes, or the view alone when it
     * publishes none) and hands it to the callback as a ViewSnapshot.
     */
    public void createRootView(View view, CounterStore counters, ViewElement.DrawCallback callback) {
        try {
            Map<String, Object> tree;
            AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
            // View.NO_ID asks the provider for the node of the host view itself, the root of its
            // virtual tree.
            AccessibilityNodeInfo root = provider != null ? provider.createAccessibilityNodeInfo(View.NO_ID) : null;
            tree = root != null ? nodeTree(provider, root, 0) : rectMap(view.getClass().getSimpleName(), ViewUtils.getBounds(view));
            if (counters != null) {
                // Records which source produced the tree, so the F-Plugin counters show how often
                // semantics trees were read against bare view rects.
                counters.increment("F-Plugin", root != null ? "semanticsTree" : "viewRect");
            }
            callback.onDrawn(new ViewSnapshot(this, view.hashCode(), tree), true, null);
        } catch (Exception e) {
            LOG.logException('e', "Failed reading the content of %s", e, view);
            // Success passes the snapshot, true and null. A failure while reading passes null,
            // false and the exception instead.
            callback.onDrawn(null, false, e);
        }
    }

    /**
     * Recursively converts a semantics node and its descendants into rect maps in screen
     * coordinates. Each child is fetched from the provider by the virtual part of its id, and
     * children the provider returns as null are skipped.
     */
    public static Map<String, Object> nodeTree(AccessibilityNodeProvider provider, AccessibilityNodeInfo node, int depth) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        Map<String, Object> map = rectMap(String.valueOf(node.getClassName()), bounds);
        List<Object> children = (List<Object>) map.get("z");
        // The depth check stops descending after MAX_DEPTH levels: a node at depth 30 keeps its
        // own rect but gets an empty child list, so a tree has at most 31 levels.
        for (int i = 0; depth < MAX_DEPTH && i < node.getChildCount(); i++) {
            long childId = node.getChildId(i);
            AccessibilityNodeInfo child = provider.createAccessibilityNodeInfo(AccessibilityNodeInfo.getVirtualDescendantId(childId));
            if (child != null) {
                children.add(nodeTree(provider, child, depth + 1));
            }
        }
        return map;
    }

    /** A tree node: a (kind), x, y, w, h (screen pixels) and z (children). */
    public static Map<String, Object> rectMap(String kind, Rect bounds) {
        Map<String, Object> map = new HashMap<>();
        map.put("a", kind);
        map.put("x", bounds.left);
        map.put("y", bounds.top);
        map.put("w", bounds.width());
        map.put("h", bounds.height());
        // z starts as an empty mutable list. nodeTree fills it through the reference it reads
        // back, and buildSyntheticView treats any non-list z as having no children.
        map.put("z", new ArrayList<>());
        return map;
    }

    /** A synthetic view tree for the plug-in tree's merged rects, or null without a tree. */
    @Override
    public View findView(PluginViewTree viewTree) {
        // The views are rebuilt on every call, with the root placed at its absolute position
        // because the parent origin passed is 0,0.
        Map tree = viewTree.getMergedTree();
        return tree == null ? null : buildSyntheticView(AppContextHolder.getAppContext(), tree, 0, 0);
    }

    /**
     * A view at the node's place (relative to the parent's origin at parentX, parentY), with a
     * child view per child node.
     */
    public static View buildSyntheticView(Context context, Map node, int parentX, int parentY) {
        int x = ((Number) node.get("x")).intValue();
        int y = ((Number) node.get("y")).intValue();
        int w = ((Number) node.get("w")).intValue();
        int h = ((Number) node.get("h")).intValue();
        FrameLayout view = new FrameLayout(context);
        view.setContentDescription(String.valueOf(node.get("a")));
        Object children = node.get("z");
        if (children instanceof List) {
            for (Object child : (List) children) {
                // Children get this node's absolute x and y as their parent origin, so a child at
                // screen 150,250 inside a node at 100,200 is laid out at 50,50.
                view.addView(buildSyntheticView(context, (Map) child, x, y));
            }
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // Each view is measured at exactly w by h and laid out at once, so the hierarchy has real
        // bounds without being attached to a window.
        view.layout(x - parentX, y - parentY, x - parentX + w, y - parentY + h);
        return view;
    }

    /** The content of one Flutter view: the view's id, its rect tree, and its synthetic view. */
    public static class ViewSnapshot {
        public final PluginViewRenderer renderer;
        public final int viewId;
        public final Map treeMap;
        public View view;

        public ViewSnapshot(PluginViewRenderer renderer, int viewId, Map treeMap) {
            this.renderer = renderer;
            this.viewId = viewId;
            this.treeMap = treeMap;
        }

        /** The synthetic view of the tree, built on first use. */
        public View getView() {
            // The views are built at most once while treeMap is non-null. A null treeMap always
            // yields null.
            if (view == null && treeMap != null) {
                view = buildSyntheticView(AppContextHolder.getAppContext(), treeMap, 0, 0);
            }
            return view;
        }
    }
}
