/*
 * Wraps a window root so snapshot code can ask whether to draw it (isVisible, isAnimating), where
 * to draw it (getBounds, getClipBounds) and how (draw or drawAsync). drawAsync reports through a
 * DrawCallback, so immediate and deferred drawing share one path; subclasses signal deferral with
 * requiresAsyncDraw. The watched views list can be added to while it is being read.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One window of the app as a snapshot draws it: its root view, its kind ("Activity", "Dialog",
 * "Popup", or a plug-in kind such as "F-Plugin_Activity"), the plug-in views inside it and the
 * views whose animations hold a snapshot back.
 */
public class ViewElement {
    public final View view;
    public final Window window;
    public String type;
    public final List<View> pluginViews = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let isAnimating and getViews iterate while addView runs elsewhere,
     * without a ConcurrentModificationException.
     */
    public final List<View> views = new CopyOnWriteArrayList<>();
    /** Drawn through a container of its own rather than in place. */
    public boolean dirty;

    public ViewElement(View view, Window window, String type) {
        this.view = view;
        this.window = window;
        this.type = type;
    }

    public View getView() {
        return view;
    }

    public View getHostView() {
        return view;
    }

    public String getType() {
        return type;
    }

    public boolean isDirty() {
        return dirty;
    }

    public List getPluginViews() {
        return pluginViews;
    }

    /** The views (such as fragment roots) whose animations are watched. */
    public List getViews() {
        // Returns a read-only copy, so callers see a fixed list; getPluginViews, by contrast,
        // returns the live list.
        return Collections.unmodifiableList(new ArrayList<>(views));
    }

    public void addView(View segment) {
        views.add(segment);
    }

    /** Whether the window is shown. */
    public boolean isVisible() {
        // A window of zero width or height counts as not visible, as does one that is detached or
        // not shown.
        return view != null && view.isAttachedToWindow() && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** A window above the activity's own: a dialog, a popup or a panel. */
    public boolean isFloatWindow() {
        // A null view, or a root without WindowManager.LayoutParams, counts as not floating.
        if (view == null || !(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }
        return ((WindowManager.LayoutParams) view.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    /** Whether the window must be drawn by a plug-in's renderer, which answers later. */
    public boolean requiresAsyncDraw() {
        // Subclasses that finish drawing later override this to true; here drawing completes
        // inside drawAsync.
        return false;
    }

    /** Whether one of the watched views runs an animation. */
    public boolean isAnimating() {
        for (View segment : views) {
            Animation animation = segment.getAnimation();
            // A view with no animation, or a finished one, doesn't count; one running animation is
            // enough.
            if (animation != null && !animation.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    /** The window's rect on screen. */
    public Rect getBounds() {
        return ViewUtils.getBounds(view);
    }

    /** A float window's rect, which its masks are clipped to; null for a full window. */
    public Rect getClipBounds() {
        // Example: a dialog gets its root bounds, while an activity window gets null, meaning no
        // clipping.
        return isFloatWindow() ? getBounds() : null;
    }

    /** Draws the window into the painter at its place on screen. */
    public void draw(Drawing.Painter painter, CounterStore counters) {
        painter.drawView(view, getBounds());
        if (counters != null) {
            // Counts draws per element type under "Drawing"; counters may be null.
            counters.increment("Drawing", type);
        }
    }

    /** Draws the window and tells the callback; this element draws at once. */
    public void drawAsync(Drawing.Painter painter, CounterStore counters, DrawCallback callback) {
        // Success is reported with a null snapshot because the window was drawn straight into the
        // painter.
        try {
            draw(painter, counters);
            callback.onDrawn(null, true, null);
        } catch (Exception e) {
            callback.onDrawn(null, false, e);
        }
    }

    @Override
    public String toString() {
        return type + " " + ViewUtils.describe(view);
    }

    /** Hears that a window was drawn: the plug-in's snapshot (or null), success, and the failure. */
    public interface DrawCallback {
        void onDrawn(Object snapshot, boolean success, Exception error);
    }
}
