/*
 * Walks a view hierarchy as a ViewTraversal visitor and collects ViewElementInfo entries for
 * on-screen views that are sensitive or that follow a date or time picker. Each visit first drops
 * earlier entries fully covered by the current opaque view, so later views in traversal order hide
 * earlier ones. selectorFound and selectorId carry picker state across visits, and collected grows
 * over the whole traversal.
 */
package unnamed;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ViewHierarchyScanner extends ViewTraversal.BaseViewTraversal{

    public final Environment environment;
    public final ContentCaptureConfig captureConfig;
    public final ScreenInfo screenInfo;
    public final ViewTraversal.TraversalOptions options;
    public final Rect screenRect;

    public boolean selectorFound = false;
    public String selectorId = "selectorNotSet";

    public Collection<ViewElementInfo> collected = new ArrayList<>();

    public ViewHierarchyScanner (Environment environment, DisplayMetrics metrics, ContentCaptureConfig captureConfig, ScreenInfo screenInfo) {
        // Screen bounds in pixels from the display metrics; a view must overlap these to be
        // collected.
        screenRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        this.environment = environment;
        this.captureConfig = captureConfig;
        this.screenInfo = screenInfo;
        ViewTraversal.TraversalOptions.Builder builder = new ViewTraversal.TraversalOptions.Builder();
        // Masking of views and canvas is on for every traversal this scanner runs.
        builder.maskViews = true;
        builder.maskCanvas = true;
        this.options = builder.build();
    }

    @Override
    public ContentCaptureConfig getCaptureConfig() {
        return captureConfig;
    }

    @Override
    public ViewTraversal.TraversalOptions getOptions() {
        return options;
    }

    @Override
    public ViewTraversal.TraversalResult visit(String selector, String overrideTag, Object view, int depth) {
        return visitView(selector, overrideTag, (View) view, depth);
    }

    public ViewTraversal.TraversalResult visitView(String selector, String overrideTag, View view, int depth){
        if (!ViewUtils.isVisible(view)) {
            return ViewTraversal.TraversalResult.IgnoreChildren;
        }

        Rect viewportRect = ViewUtils.getVisibleBounds(view);
        removeObscured(view, viewportRect);
        Pair<WeakReference<View>, ViewInfo> ident = this.environment.resolveViewInfo(view, this.screenInfo, selector);
        // Ignored views are skipped but their children are still visited, whereas an invisible
        // view prunes its whole subtree.
        if (MaskingRulesManager.isValidPair(ident) && ident.second.isIgnored()) {
            return ViewTraversal.TraversalResult.Continue;
        }
        // Once a picker has been seen, any later view whose selector contains the picker's
        // selector is also collected. Rect.intersect both tests the overlap and clips viewportRect
        // to the screen.
        if ((selectorFound && selector.contains(selectorId)) || ViewUtils.isSensitive(view)) {
            if (viewportRect.intersect(this.screenRect)) {
                collected.add(new ViewElementInfo().populate(view, selector, overrideTag));
            }
        }
        // Set after the collection check, so this rule never collects the picker itself, only
        // views visited later.
        if (isPicker(view)) {
            selectorFound = true;
            selectorId = selector;
        }

        return ViewTraversal.TraversalResult.Continue;
    }

    public final void removeObscured(final View view, final Rect viewportRect) {
        // Only fully opaque views (an opaque background, drawn at full alpha) hide what was
        // collected earlier; translucent or transparent ones leave entries in place.
        if (!view.isOpaque()) {
            return;
        }

        if (collected.isEmpty()) {
            return;
        }

        List<ViewElementInfo> found = new ArrayList<>();
        for (ViewElementInfo collectedInfo : collected) {
            // Only entries whose bounds lie wholly inside this view's visible bounds are removed;
            // partly covered entries stay.
            if (viewportRect.contains(collectedInfo.getBounds())) {
                found.add(collectedInfo);
            }
        }

        collected.removeAll(found);
    }

    public final boolean isPicker(View view) {
        return (view instanceof DatePicker) ||
                (view instanceof TimePicker);
    }
}
