/*
 * Works out which view a recorded touch event landed on and writes that view and its details onto
 * the event. process picks a root view, builds a visitor that matches the gesture, and lets the
 * traverser walk the view tree. The visitor records matches in the shared candidates holder, and
 * process collects the last match with takeAndReset. A view that isComposeView accepts gets a
 * second pass over its plugin container, using adjusted coordinates where allowed. WebView hits
 * may switch the event's screen reference, or discard a sensitive event in hybrid mode. onConfig
 * tunes the tap radius and the textual-sibling search.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Processor of {@link InputEventType.EventType#Touch} events.
 */
public class TouchEventProcessor extends EventProcessor2 implements ActivityLifecycleListener {

    public static final Logger logger = LoggerFactory.getLogger(TouchEventProcessor.class);
    public static final String TAG = TouchEventProcessor.class.getSimpleName();

    /**
     * Views whose exact class is in this set are passed over by the tap visitor: they never become
     * candidates, though their children are still visited.
     */
    public final Set excludedViewClasses;
    public final ViewTraversal traverser;
    /**
     * One holder reused for every traversal. Each traversal must be drained with takeAndReset
     * before the next one starts, or stale candidates carry over.
     */
    public final ViewCandidates candidates = new ViewCandidates();
    public final ViewRectResolver composeHelper;
    public final Counter hybridConfig;
    public final Tracker viewFilter;
    public final ScreenTracker screenTracker;
    public final Environment screenIdProvider;
    public final DiscardListener discardHandler;
    public boolean searchTextualOnClick;
    public ViewClassMatcher viewClassMatcher;
    /**
     * Reach, in the units of the touch coordinates, within which a lone leaf child of a tapped
     * group counts as hit. Replaced by onConfig.
     */
    public int pixelRadius = 100;

    public TouchEventProcessor(
            ServiceLocator serviceLocator,
            Counter hybridConfig,
            ViewTraversal traverser,
            Tracker viewFilter,
            DiscardListener discardHandler,
            final Set excludedViewClasses
    ) {
        this.hybridConfig = hybridConfig;
        this.traverser = traverser;
        this.viewFilter = viewFilter;
        this.screenTracker = (ScreenTracker) serviceLocator.getService(28);
        this.screenIdProvider = (Environment) serviceLocator.getService(7);
        this.composeHelper = (ViewRectResolver) serviceLocator.getService(29);
        this.discardHandler = discardHandler;
        this.excludedViewClasses = excludedViewClasses;
        // The default matcher compares classes exactly, so a subclass of LinearLayout does not
        // match LinearLayout.class.
        this.viewClassMatcher =
                (View view, final Class owner) -> owner == view.getClass();
    }

    /**
     * Keeps only the most recent match. The depth count is the number of add calls since the last
     * reset, and it goes into the details.
     */
    public static class ViewCandidates {
        public View candidateView;
        public Map candidateDetails;
        public int candidateDepth = 0;

        public final Map buildDetails(String culprit, final String caseFound, final int depth, final View view) {
            Map details = new HashMap<>();
            details.put("event", culprit);
            details.put("viewSet", caseFound);
            details.put("depth", depth);
            details.put("viewClass", view.getClass().getSimpleName());
            return details;
        }

        public void add(String event, final String viewSet, final View view) {
            candidateView = view;
            // The pre-increment makes the first match after a reset depth 1; for example, three
            // matches produce depth 3 and the third view.
            int nextDepth = ++candidateDepth;
            candidateDetails = buildDetails(event, viewSet, nextDepth, view);
        }

        public boolean isEmpty() {
            return (candidateView == null);
        }

        /**
         * Hands back the view and details, which may both be null, and clears all three fields so
         * the next traversal starts empty.
         */
        public Pair takeAndReset() {
            View view = candidateView;
            Map details = candidateDetails;
            candidateDepth = 0;
            candidateView = null;
            candidateDetails = null;
            return new Pair(view, details);
        }
    }

    /**
     * Returns Processed for non-touch events and for every successful touch. It returns Discard
     * only for a sensitive WebView in hybrid mode, and throws EventException when no view is
     * found.
     */
    @Override
    public EventProcessor2.ProcessResult process(InputEventType.EventType type, final UserActionEvent event, AnimationSegmentTracker animationSegmentTracker) throws EventException {
        if (InputEventType.EventType.Touch != type) {
            logger.log('d', "Event does not have view skipping");
            return ProcessResult.Processed;
        }
        // The anchor view is the root, unless the F-Plugin substitute applies.
        View view = getHitTestRoot(event);

        // Passing allowAdjusted as false here means the first pass always uses raw coordinates.
        ViewTraversal.Traversal hitTest = createHitTester(event, view, false);
        // The traversal fills candidates through the visitor's visitView calls.
        traverser.traverse(view, hitTest);

        Pair result = candidates.takeAndReset();
        View clickedView = (View) result.first;

        if (clickedView == null) {
            throw new EventException(String.format("No view associated with last event: %s", event));
        }

        // The second pass replaces the first-pass view and details only when it finds something,
        // and throws if no plugin container can be found or created.
        if (isComposeView(clickedView)) {
            View pluginSynthRootView = findCachedOrDiscoveredView(event, clickedView);
            if (pluginSynthRootView == null) {
                throw new EventException(String.format("pluginSynthRootView of type C-Plugin returned as NULL with last event: %s", event));
            }

            // This is the only place the adjusted coordinates can be used.
            ViewTraversal.Traversal hitTestComposeView = createHitTester(event, pluginSynthRootView, true);
            traverser.traverse(pluginSynthRootView, hitTestComposeView);

            // When the second pass finds nothing, clickedView and its details stay those of the first
            // pass.
            Pair composeResult = candidates.takeAndReset();
            Object composeClickedView = composeResult.first;
            if (composeClickedView != null) {
                clickedView = (View) composeClickedView;
                result = composeResult;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.log('i', "User clicked on  %s", clickedView.getClass().getSimpleName());
        }
        event.setTargetView(clickedView);
        event.setDetails((Map) result.second);
        // Only the tap visitor tracks the first scrollable group hit. This always refers to the
        // first-pass visitor, even after a compose pass.
        if (hitTest instanceof TapHitTester) {
            event.setWeakHolder(((TapHitTester) hitTest).firstGroupRef);
        }
        if (clickedView instanceof WebView) {
            // The screen reference is switched to the tracker's current state only when it
            // differs, and its screen info is fetched along with it.
            ScreenTracker.ScreenNamesState webScreenId = screenTracker.getScreenNamesState();
            if (!event.getScreenRef().equals(webScreenId)) {
                event.setScreenRef(webScreenId);
                event.setContextInfo(screenIdProvider.getScreenInfo(webScreenId));
            }
            // Sensitivity is judged from the view flags of the event's context for the clicked
            // WebView.
            if (hybridConfig.isEnabled() && event.getContextInfoValue().getViewFlags(clickedView, null, false).isSensitive()) {
                logger.log('d', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", event, type);
                discardHandler.discard();
                return ProcessResult.Discard;
            }
            logger.log('d', "View is unmasked, handling it from native side as well as hybrid");
            event.putExtra("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Recording hybrid webview as webview at screen %s is set as unmask", event.getScreenRef()));
            // Both puts use the same key, so with hybrid mode enabled the second message replaces
            // the first.
            if (hybridConfig.isEnabled()) {
                event.putExtra("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Hybrid replay enabled but webview at screen %s isn't tracked. currently tracked webview count is %d", event.getScreenRef(), hybridConfig.getCount()));
            }
        }
        return ProcessResult.Processed;
    }

    /**
     * A missing touch point gives the origin (0, 0). Adjusted coordinates are used only when
     * isTapLikeOnText allows it; otherwise the raw ones are used.
     */
    public PointF toPoint(GestureType gestureType, TouchPoint touchPoint, boolean useAdjusted) {
        if (touchPoint == null) {
            return new PointF(0.0f, 0.0f);
        }
        if (isTapLikeOnText(gestureType, touchPoint, useAdjusted)) {
            return new PointF(touchPoint.getAdjustedX(), touchPoint.getAdjustedY());
        }
        return new PointF(touchPoint.getRawX(), touchPoint.getRawY());
    }

    /**
     * Missing keys fall back to a radius of 100 and textual search off. The radius keeps only the
     * integer part of the configured number.
     */
    @Override
    public void onConfig(final RemoteConfig2 config) {
        pixelRadius = config.getNumber("pixelRadiusSettingConfig", 100).intValue();
        searchTextualOnClick = (Boolean) config.get("searchTextualValueOnClick", Boolean.FALSE);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    /**
     * The registry is keyed by the view's hashCode. When the lookup misses, a C-Plugin tree is
     * created. The result is null if neither step yields a container.
     */
    public final View findCachedOrDiscoveredView(final UserActionEvent event, final View current) {
        View result = null;
        int viewId = current.hashCode();
        PluginViewRegistry plugins = event.getMetricsBuilder();
        PluginViewTree pluginViewData = plugins.findByViewId(viewId);

        if (pluginViewData != null) {
            result = pluginViewData.getContainerView();
        }

        if (result == null) {
            PluginViewTree data = plugins.createCPluginViewData(current, composeHelper, event.hasSkippedAnalytics(), event.getAnchorView());
            if (data != null) {
                result = data.getContainerView();
            }
        }
        return result;
    }

    /**
     * Adjusted points need allowAdjusted to be set and analytics not skipped. Swipe and Scroll get
     * a two-point scroll visitor; tap, long press and zooms get a tap visitor built around the
     * start point. Any other gesture type leaves the visitor null.
     */
    public final ViewTraversal.Traversal createHitTester(final UserActionEvent event, View view, boolean allowAdjusted) {
        GestureType gestureType = event.getActionTypeValue();
        boolean useAdjusted = (!allowAdjusted || event.hasSkippedAnalytics()) ? false : true;
        PointF p1 = toPoint(gestureType, event.getSourceKey(), useAdjusted);
        PointF p2 = toPoint(gestureType, event.getTargetKey(), useAdjusted);
        ViewTraversal.ViewVisitor visitor = null;
        switch (gestureType) {
            case Swipe:
            case Scroll:
                visitor = new ScrollHitTester(p1.x, p1.y, p2.x, p2.y);
                break;
            case Tap:
            case LongPress:
            case ZoomIn:
            case ZoomOut:
                visitor = new TapHitTester(p1.x, p1.y, view, pixelRadius, searchTextualOnClick);
                break;
        }
        return visitor;
    }

    public boolean isComposeView(final View view) {
        return composeHelper.hasHandler() && composeHelper.handler.isSupported(view);
    }

    public final boolean isTapLikeOnText(final GestureType gestureType, final TouchPoint touchPoint, boolean useAdjusted) {
        return useAdjusted && (gestureType == GestureType.Tap || gestureType == GestureType.LongPress) && touchPoint.isLikelyTap();
    }

    /**
     * Looks for the view under the start point of a scroll or swipe. Only views whose bounds
     * contain the start point are descended into.
     */
    public class ScrollHitTester extends ViewTraversal.ViewVisitor {
        public final float startX;
        public final float startY;
        public final float endY;
        public final float endX;

        public ScrollHitTester(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        /**
         * Coordinates are cut to int before the Rect test, and Android's Rect.contains excludes
         * the right and bottom edges; for example, a start of (10.9, 5.2) is tested as (10, 5).
         */
        @Override
        public ViewTraversal.TraversalResult visitView(View view, int depth) {
            if (view == null) {
                return ViewTraversal.TraversalResult.Stop;
            }
            if (!ViewUtils.isVisible(view)) {
                return ViewTraversal.TraversalResult.IgnoreChildren;
            }
            Rect bounds = ViewUtils.getBounds(view);
            if (bounds.contains((int) startX, (int) startY)) {
                // A WebView under the start point ends the walk at once.
                if (view instanceof WebView) {
                    candidates.add("scrollableView", "viewWebView", view);
                    return ViewTraversal.TraversalResult.Stop;
                }
                boolean clickableParent = view instanceof ViewGroup;
                // Leaf views, and plain Frame, Linear or Relative layouts, are walked through
                // unless ViewUtils treats them as a unique container. Any other group becomes the
                // candidate.
                if ((!clickableParent || viewClassMatcher.matches(view, FrameLayout.class) || viewClassMatcher.matches(view, LinearLayout.class) || viewClassMatcher.matches(view, RelativeLayout.class)) && !ViewUtils.isUniqueContainer(view)) {
                    // A leaf becomes the candidate only when it holds both the start and end
                    // points and nothing was recorded yet. Later group matches can still replace
                    // it.
                    if (candidates.isEmpty() && !clickableParent && bounds.contains((int) endX, (int) endY)) {
                        candidates.add("scrollableView", "nonScrollableView", view);
                    }
                    return ViewTraversal.TraversalResult.Continue;
                }
                // Walking continues, so a deeper matching group replaces this one.
                candidates.add("scrollableView", "uniqueViewGroup", view);
                return ViewTraversal.TraversalResult.Continue;
            }
            return ViewTraversal.TraversalResult.IgnoreChildren;
        }
    }

    /**
     * Finds the view under a tap point. Each new match replaces the previous candidate, so deeper
     * matches usually win. Stop ends the walk early for tagged views, WebViews, interactive
     * functional groups and decisive leaves.
     */
    public class TapHitTester extends ViewTraversal.ViewVisitor {

        public final float touchX;
        public final float touchY;
        public final boolean useTextualSibling;
        public final Rect targetBounds;
        public final int radius;
        /**
         * Weak reference to the first visible scrollable group that contains the touch point, set
         * once and never replaced.
         */
        public WeakReference firstGroupRef;

        /**
         * targetBounds is the size of the traversal root. The leaf checks compare each hit leaf
         * against it.
         */
        public TapHitTester(float touchX, float touchY, final View view, int radius, boolean useTextualSibling) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.targetBounds = ViewUtils.getBounds(view);
            this.radius = radius;
            this.useTextualSibling = useTextualSibling;
        }

        @Override
        public ViewTraversal.TraversalResult visitView(View view, int depth) {
            if (view == null) {
                return ViewTraversal.TraversalResult.Stop;
            }
            // Excluded classes are skipped without being recorded, but their children are still
            // walked.
            if (excludedViewClasses.contains(view.getClass())) {
                return ViewTraversal.TraversalResult.Continue;
            }
            boolean visible = ViewUtils.isVisible(view);
            Rect viewBounds = ViewUtils.getBounds(view);
            if (visible && viewBounds.contains((int) touchX, (int) touchY)) {
                // Recorded before any other check, so it captures the outermost scrollable group
                // hit, even when a later branch stops the walk.
                if (firstGroupRef == null && (view instanceof ViewGroup) && ViewUtils.isScrollable((ViewGroup) view)) {
                    firstGroupRef = new WeakReference(view);
                }
                // A view tagged by the filter wins outright and ends the walk.
                if (viewFilter.hasTag(view)) {
                    candidates.add("coordinateView", "viewTag", view);
                    return ViewTraversal.TraversalResult.Stop;
                }
                if ((view instanceof ViewGroup)) {
                    ViewGroup group = (ViewGroup) view;
                    if ((group instanceof WebView)) {
                        candidates.add("coordinateView", "viewWebView", group);
                        return ViewTraversal.TraversalResult.Stop;
                    }
                    if (ViewUtils.isFunctionalGroup(group)) {
                        // With the search on, the first TextView in this group's children replaces
                        // the group itself as the candidate, and walking continues.
                        if (useTextualSibling) {
                            View textualView = findTextualValue(group);
                            if (textualView != null) {
                                candidates.add("coordinateView", "setTextualSiblingView", textualView);
                                return ViewTraversal.TraversalResult.Continue;
                            }
                        }
                        candidates.add("coordinateView", "viewFunctional", view);
                        // An interactive functional group ends the walk; a non-interactive one
                        // lets deeper views replace it.
                        if (ViewUtils.isInteractive(view)) {
                            return ViewTraversal.TraversalResult.Stop;
                        }
                        return ViewTraversal.TraversalResult.Continue;
                    } else if (TouchEventProcessor.this.isComposeView(group)) {
                        candidates.add("coordinateView", "jetpackComposeView", group);
                        return ViewTraversal.TraversalResult.Continue;
                    } else {
                        if (ViewUtils.isGeneralPlugin(group)) {
                            candidates.add("coordinateView", "generalPluginView", group);
                        }
                        // A group whose only child is a non-excluded leaf records that child when
                        // it is visible and within pixelRadius of the touch, even if the touch is
                        // outside the child.
                        if (group.getChildCount() > 0 && hasSingleLeafChild(group)) {
                            View singleChild = findNearbyChild(group);
                            logger.log('d', "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates", ViewUtils.describe(view), ViewUtils.describe(singleChild));
                            if (singleChild != null) {
                                logger.log('d', "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.", ViewUtils.describe(singleChild));
                                candidates.add("coordinateView", "childViewIntersects", singleChild);
                                return ViewTraversal.TraversalResult.Continue;
                            }
                            return ViewTraversal.TraversalResult.Continue;
                        }
                        return ViewTraversal.TraversalResult.Continue;
                    }
                } else if (candidates.candidateView != null && (fitsWithinHalf(targetBounds, viewBounds) || !(view instanceof TextView))) {
                    return ViewTraversal.TraversalResult.Stop;
                } else {
                    candidates.add("coordinateView", "tapViewSet", view);
                    // A large leaf lets the walk continue, and a small one ends it.
                    if (fitsWithinHalf(targetBounds, viewBounds)) {
                        return ViewTraversal.TraversalResult.Continue;
                    }
                    return ViewTraversal.TraversalResult.Stop;
                }

            }
            return ViewTraversal.TraversalResult.IgnoreChildren;
        }

        /**
         * Called only after hasSingleLeafChild, so child 0 is the lone child.
         */
        public final View findNearbyChild(final ViewGroup viewGroup) {
            View singleChild = viewGroup.getChildAt(0);
            if (ViewUtils.isVisible(singleChild) && isWithinRadius(singleChild)) {
                return singleChild;
            }
            return null;
        }

        // The horizontal extent is measured from the target's left edge to the candidate's right edge.
        public final boolean fitsWithinHalf(final Rect target, final Rect candidate) {
            // Integer halves of the target's size. For example, with a target of (0,0,1000,2000)
            // and a candidate of (100,100,400,1200), the height 1100 > 1000 passes, but 400 > 500
            // fails, so the result is false.
            return (target.bottom - target.top) / 2 < candidate.bottom - candidate.top && (target.right - target.left) / 2 < candidate.right - target.left;
        }

        /**
         * True only for exactly one child that is neither a ViewGroup nor of an excluded class.
         */
        public final boolean hasSingleLeafChild(final ViewGroup viewGroup) {
            boolean hasSingleLeaf = false;
            if (viewGroup.getChildCount() == 1) {
                View child = viewGroup.getChildAt(0);
                if (!(child instanceof ViewGroup) && !excludedViewClasses.contains(child.getClass())) {
                    hasSingleLeaf = true;
                }
            }
            return hasSingleLeaf;
        }

        /**
         * Depth-first search for the first TextView. A view that is not textual-searchable cuts
         * off its whole subtree. Starting at depth 0, a TextView is found down to depth 5, because
         * the depth limit is checked only after the TextView test.
         */
        public final View findSiblingTextView(View view, int depth) {
            if (!ViewUtils.isTextualSearchable(view)) {
                return null;
            }
            if (view instanceof TextView) {
                TouchEventProcessor.getLogger().log('d', "Textual View found on depth: %s", Integer.valueOf(depth));
                return view;
            }
            if (depth > 4) {
                TouchEventProcessor.getLogger().log('d', "Searching for sibling Textual View reached max depth limit: %s on View: %s", Integer.valueOf(depth), view);
                return null;
            }
            TouchEventProcessor.getLogger().log('d', "No textual sibling on depth: %s", Integer.valueOf(depth));
            // Children are searched in index order, and the first hit is returned.
            int depth2 = depth + 1;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    View textualSibling = findSiblingTextView(group.getChildAt(i), depth2);
                    if (textualSibling != null) {
                        return textualSibling;
                    }
                }
            }
            TouchEventProcessor.logger.log('d', "Current View on depth: %s Not a ViewGroup returning NULL", Integer.valueOf(depth2));
            return null;
        }

        public final View findTextualValue(ViewGroup viewGroup) {
            View sibling = searchTextualSiblings(viewGroup);
            if (sibling != null) {
                TouchEventProcessor.getLogger().log('s', "Textual value found: %s", ViewUtils.describe(sibling));
                return sibling;
            }
            TouchEventProcessor.getLogger().log('s', "Textual value NOT found in view: %s", ViewUtils.describe(viewGroup));
            return null;
        }

        /**
         * Each direct child starts at depth 0, so the depth limit is counted per child subtree.
         */
        public final View searchTextualSiblings(ViewGroup viewGroup) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                View sibling = findSiblingTextView(child, 0);
                if (sibling != null) {
                    return sibling;
                }
            }
            return null;
        }

        /**
         * Clamps the touch point to the view's bounds and compares the squared distance to radius
         * squared. For example, touch (50,50) against bounds (100,100,200,200) gives a closest
         * point of (100,100) and 2500+2500 = 5000, which is within 100*100 = 10000.
         */
        public final boolean isWithinRadius(View view) {
            Rect bounds = ViewUtils.getBounds(view);
            float closestX = touchX;
            if (touchX < bounds.left) {
                closestX = bounds.left;
            } else if (touchX > bounds.right) {
                closestX = bounds.right;
            }
            float closestY = touchY;
            if (touchY < bounds.top) {
                closestY = bounds.top;
            } else if (touchY > bounds.bottom) {
                closestY = bounds.bottom;
            }
            float distX = closestX - touchX;
            float distY = closestY - touchY;
            return (distX * distX) + (distY * distY) <= ((float) (radius * radius));
        }
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * The synthetic F-Plugin activity view replaces the anchor only when analytics are skipped,
     * the F-Plugin is active and the view exists.
     */
    public final View getHitTestRoot(final UserActionEvent event) {
        View currentView = event.getAnchorView();
        PluginViewRegistry metricsBuilder = event.getMetricsBuilder();
        if (event.isSkipAnalytics() && metricsBuilder.isFPluginActive()) {
            View synthViewByType = metricsBuilder.getSynthViewByType("F-Plugin_Activity");
            if (synthViewByType != null) {
                currentView = synthViewByType;
            }
        }
        return currentView;
    }

    public interface ViewClassMatcher {
        boolean matches(final View view, final Class owner);
    }

    public static Logger getLogger() {
        return logger;
    }
}
