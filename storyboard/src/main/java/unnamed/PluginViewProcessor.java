/*
 * Handles a user-action event against a plugin view, first shifting the event's touch points by
 * the render surface's position. It then either uses a plugin view already known to the event's
 * PluginViewRegistry, or takes the top element of the activity stack, finds its plugin view and
 * fetches a snapshot of it through Clock2 to feed into the registry. Either path ends by choosing
 * a target view inside the event's bounds. process returns Discard when the registry holds an
 * unknown plugin, the stack is empty or no plugin view can be found.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class PluginViewProcessor extends EventProcessor2 {
    public static final Logger logger = LoggerFactory.getLogger(PluginViewProcessor.class);
    public final ActivityContext elementStack;
    public final PluginViewRenderer renderer;
    public final Clock2 dataLoader;
    public final CounterStore counterStore;

    public PluginViewProcessor(ActivityContext elementStack, PluginViewRenderer renderer, Clock2 dataLoader, CounterStore counterStore) {
        this.elementStack = elementStack;
        this.renderer = renderer;
        this.dataLoader = dataLoader;
        this.counterStore = counterStore;
    }

    @Override
    public ProcessResult process(InputEventType.EventType eventType, UserActionEvent event, AnimationSegmentTracker processingContext) {
        // Crash and Debug events, and below that any event whose isSkipAnalytics is false, return
        // Processed without being changed.
        if (eventType == InputEventType.EventType.Crash || eventType == InputEventType.EventType.Debug) {
            return ProcessResult.Processed;
        }

        if (!event.isSkipAnalytics()) {
            return ProcessResult.Processed;
        }

        // Runs before the discard checks, so even a discarded event keeps its shifted touch
        // points.
        adjustForRenderView(event);

        PluginViewRegistry metricsBuilder = event.getMetricsBuilder();
        if (metricsBuilder.hasUnknownPlugin()) {
            logger.log('e', "PluginViewManager is of unknown type! process Discard!");
            return ProcessResult.Discard;
        }

        // Fast path: when the first plugin view data resolves to a view, no snapshot is fetched.
        if (metricsBuilder.isFPluginActive()) {
            View fPlugin = findViewForElement(metricsBuilder.getFirstPluginViewData());
            if (fPlugin != null) {
                setTargetViewInBounds(event);
                return ProcessResult.Processed;
            }
        }

        ViewElement element = getTopElement();
        if (element == null) {
            logger.log('e', "ExternalViewElement doesn't exist in stack!, Process Discarded");
            return ProcessResult.Discard;
        }

        View pluginView = resolvePluginView(event, element);
        if (pluginView == null) {
            logger.log('e', "Attempting to fetch F-PluginView failed, Process Discarded");
            return ProcessResult.Discard;
        }

        fetchPluginData(event, element, pluginView, metricsBuilder);
        setTargetViewInBounds(event);
        return ProcessResult.Processed;
    }

    /**
     * Returns the element's first cached view, or null when it has none.
     */
    public final View findPluginView(ViewElement element) {
        if (CollectionUtils.isEmpty(element.getViews())) {
            return null;
        }

        return (View) element.getViews().get(0);
    }

    public final View resolvePluginView(UserActionEvent event, ViewElement element) {
        View pluginView = findPluginView(element);
        if (pluginView == null) {
            pluginView = findPluginViewInHierarchy(event);
            if (pluginView != null) {
                // Caching the found view on the element lets later calls take the findPluginView
                // branch.
                element.addView(pluginView);
            }
        }
        return pluginView;
    }

    /**
     * Prefers the view cached on the tree, else asks the renderer and caches what it finds, so the
     * renderer is queried only until a view is found.
     */
    public final View findViewForElement(PluginViewTree element) {
        if (element == null)
            return null;

        View view = element.getContainerView();
        if (view != null)
            return view;

        view = renderer.findView(element);
        if (view != null) {
            element.setContainerView(view);
            return view;
        }

        return null;
    }

    public final void adjustCoordinates(Rect rect, UserActionEvent event) {
        TouchPoint sourceKey = event.getSourceKey();
        // Both points get the same offset, but only the source point's position decides whether
        // they move. For example, a rect with left 0 and top 100 and a raw touch at (50, 300)
        // inside it applies offset(0, 100) to the source and, if present, to the target.
        if (containsTouch(rect, sourceKey)) {
            sourceKey.offset(rect.left, rect.top);
            TouchPoint targetKey = event.getTargetKey();
            if (targetKey != null) {
                targetKey.offset(rect.left, rect.top);
            }
        }
    }

    // Sets the first visible view lying inside the event bounds as the event's target view.
    public final void setTargetViewInBounds(UserActionEvent event) {
        PluginViewRegistry metricsBuilder = event.getMetricsBuilder();
        View fPluginView = metricsBuilder.getSynthViewByType("F-Plugin_Activity");
        Rect bounds = event.getBounds();
        // Without bounds or a registered F-Plugin_Activity view, the target is left unchanged. The
        // traversal stops at the first match, so traversal order picks the winner.
        if (bounds == null || fPluginView == null) {
            return;
        }

        Platform.get().getViewTraversal().traverse(fPluginView, new ViewTraversal.ViewVisitor() {
            @Override
            public ViewTraversal.TraversalResult visitView(View view, int depth) {
                Rect rect = ViewUtils.getBounds(view);
                if (bounds.contains(rect) && ViewUtils.isVisible(view)) {
                    event.setTargetView(view);
                    return ViewTraversal.TraversalResult.Stop;
                }

                return ViewTraversal.TraversalResult.Continue;
            }
        });
    }

    public final void fetchPluginData(UserActionEvent event, ViewElement element, View pluginView, PluginViewRegistry metricsBuilder) {
        PluginDataRequest request = new PluginDataRequest(event, pluginView);
        try {
            // A UiThreadException is recorded as an extra, and the method still goes on to read
            // the result.
            dataLoader.runAndWait(request, 1000L);
        } catch (UiThreadException e) {
            event.putExtra("F-Plugin_F-PluginProcessor_3", "error: " + e.getMessage());
        }

        // dataRef stays empty unless a valid result arrived. Because it is weak, it can also read
        // null once the snapshot is garbage collected.
        PluginViewRenderer.ViewSnapshot snapshot = (PluginViewRenderer.ViewSnapshot) request.dataRef.get();
        if (snapshot != null) {
            metricsBuilder.processFPluginViewData(element, snapshot, renderer);
        } else {
            logger.log('e', "Error F-PluginData returned as NULL");
            event.putExtra("F-Plugin_F-PluginProcessor_4", "Error F-PluginData returned as NULL");
        }
    }

    public final boolean containsTouch(Rect rect, TouchPoint touchPoint) {
        if (touchPoint != null) {
            // Raw coordinates are truncated to int. Rect.contains excludes the right and bottom
            // edges, and a null point counts as outside.
            int x = (int) touchPoint.getRawX();
            int y = (int) touchPoint.getRawY();
            return rect.contains(x, y);
        }
        return false;
    }

    public final ViewElement getTopElement() {
        // The top element is whatever the collection's iterator yields first.
        Collection stack = elementStack.getElements();
        if (!CollectionUtils.isEmpty(stack)) {
            return (ViewElement) stack.iterator().next();
        }

        return null;
    }

    public final void adjustForRenderView(UserActionEvent event) {
        View view = renderer.findRenderSurface();
        // Without a render surface, the event is left unshifted and processing continues.
        if (view == null) {
            logger.log('e', "flutterRenderView is NULL coordinates not adjusted!");
            return;
        }

        Rect viewRect = ViewUtils.getBounds(view);
        adjustCoordinates(viewRect, event);
    }

    public final View findPluginViewInHierarchy(UserActionEvent event) {
        // Searches from the anchor view's parent, passing 5 to ViewUtils.findView, and accepts
        // non-null views the renderer reports as ready.
        return ViewUtils.findView(ViewUtils.getParentView(event.getAnchorView()), 5, view -> {
            if (view == null)
                return false;

            return renderer.isViewReady(view);
        });
    }

    public class PluginDataRequest implements Clock2.Task {
        /**
         * Held weakly so a pending request does not keep the view alive. dataRef starts empty, so
         * reading it before a result gives null.
         */
        public final WeakReference viewRef;
        public final UserActionEvent event;
        public WeakReference dataRef;

        public PluginDataRequest(UserActionEvent event, View pluginView) {
            this.event = event;
            viewRef = new WeakReference<>(pluginView);
            dataRef = new WeakReference<>(null);
        }

        @Override
        public void onTimeout() {
            event.putExtra("F-Plugin_F-PluginProcessor_2", "timeout!!: ");
        }

        @Override
        public void run(Clock2.Task.Completion completion) {
            // The view may already be null here and is passed on as is.
            View view = (View) viewRef.get();
            renderer.createRootView(view, counterStore, (content, isValid, error) -> {
                onResult(completion, (PluginViewRenderer.ViewSnapshot) content, isValid, error);
            });
        }

        public final void onResult(Clock2.Task.Completion completion, PluginViewRenderer.ViewSnapshot content, boolean isValid, Exception error) {
            // An invalid result marks the event cancelled and stores the error text, with a guard
            // for a null error. In both cases, completion is signalled when one was given.
            if (isValid) {
                dataRef = new WeakReference<>(content);
            } else {
                event.markCancelled();
                event.putExtra("F-Plugin_F-PluginProcessor_1", "error: " + error + " " + (error != null ? error.getMessage() : " "));
            }

            if (completion != null) {
                completion.complete();
            }
        }
    }
}
