/*
 * create asks ActivityContext for the plain element, then searches the root's tree, down to
 * PluginViewRenderer.MAX_DEPTH, for a Flutter view. The element is replaced only when such a view
 * is found and a renderer is available.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Makes the view elements of the app's windows; a window showing Flutter content becomes a
 * FlutterWindowElement, drawn through the plug-in renderer.
 */
public class ViewElementFactory {
    public final ServiceLocator services;

    public ViewElementFactory(ServiceLocator services) {
        this.services = services;
    }

    /** The element of a window root (a Window or a view), or null. */
    public ViewElement create(Object root) {
        ViewElement element = ActivityContext.toElement(root);
        if (element == null) {
            return null;
        }
        View flutterView = ViewUtils.findView(element.getView(), PluginViewRenderer.MAX_DEPTH, PluginViewRenderer::isFlutterView);
        PluginViewRenderer renderer = (PluginViewRenderer) services.getService(32);
        // Without a Flutter view or a renderer, the plain element is kept with its original type.
        if (flutterView == null || renderer == null) {
            return element;
        }
        // The replacement keeps only the root view and window; its type is always
        // "F-Plugin_Activity", whatever the plain element's type was.
        FlutterWindowElement flutter = new FlutterWindowElement(element.getView(), element.window, renderer);
        flutter.addView(flutterView);
        return flutter;
    }

    /** A window with Flutter content: drawn, then its content's rect tree read by the renderer. */
    public static class FlutterWindowElement extends ViewElement {
        public final PluginViewRenderer renderer;

        public FlutterWindowElement(View view, Window window, PluginViewRenderer renderer) {
            super(view, window, "F-Plugin_Activity");
            this.renderer = renderer;
        }

        @Override
        public boolean requiresAsyncDraw() {
            return true;
        }

        @Override
        public void drawAsync(Drawing.Painter painter, CounterStore counters, DrawCallback callback) {
            try {
                // A failed native draw is reported, and the renderer is not called.
                draw(painter, counters);
            } catch (Exception e) {
                callback.onDrawn(null, false, e);
                return;
            }
            // The Flutter view added by create is preferred, with the root used when none was
            // added; the callback is passed to the renderer instead of being called here.
            View content = views.isEmpty() ? view : views.get(0);
            renderer.createRootView(content, counters, callback);
        }
    }
}
