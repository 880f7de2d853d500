/*
 * Captures a masked view at traversal time: its bounds, the rule that masked it, its id name and,
 * when the rule masks text on the canvas, the text the painter must find. The view is held weakly
 * so the record does not keep it alive. Its hash code is taken up front and, together with rect
 * and key, decides equality, so the same view found twice at the same place counts once.
 * toElementInfo later reports the view's properties for an event.
 */
package unnamed;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A view found masked in a traversal: its screen rect, its options and, for a text replaced on the
 * canvas, the text that the painter looks for (its key).
 */
public class SensitiveView {
    public final WeakReference<View> viewRef;
    public final ViewInfo rule;
    public final Rect rect;
    /**
     * Read once in the constructor, so equals and hashCode stay the same after the view is
     * collected.
     */
    public final int viewHash;
    public final String key;
    public final String viewId;

    public SensitiveView(View view, ViewInfo rule, Rect rect, String key) {
        this.viewRef = new WeakReference<>(view);
        this.rule = rule;
        this.rect = rect;
        this.viewHash = view.hashCode();
        this.key = key;
        this.viewId = ViewUtils.getViewId(view);
    }

    /**
     * A masked view. Its key is its text when the text is replaced on the canvas, and none when
     * forceMask asks to cover the whole view (as in a float window). With visibleBoundsFallback
     * its rect is only the part visible on screen.
     */
    public static SensitiveView create(View view, ViewInfo rule, boolean forceMask, boolean visibleBoundsFallback) {
        Rect rect = visibleBoundsFallback ? ViewUtils.getVisibleBounds(view) : ViewUtils.getBounds(view);
        // A key is taken only for a TextView whose rule enables canvas tags, and only when
        // forceMask is off.
        String key = !forceMask && isCanvasTagged(rule, view) ? ViewUtils.getViewText(view) : null;
        // An empty text is stored as null, the same as having no key.
        return new SensitiveView(view, rule, rect, TextUtils.isEmpty(key) ? null : key);
    }

    /** Whether the view's text is masked on the canvas rather than the whole view. */
    public static boolean isCanvasTagged(ViewInfo rule, View view) {
        return rule != null && rule.isCanvasTagsEnabled() && view instanceof TextView;
    }

    public ViewInfo getRule() {
        return rule;
    }

    public String getKey() {
        return key;
    }

    /** What the painter masks for this view: its rect. */
    public Object getTarget() {
        return rect;
    }

    public Rect getRect() {
        return rect;
    }

    public int getViewHash() {
        return viewHash;
    }

    public View getView() {
        return viewRef.get();
    }

    /** The view's properties for the event; an encrypted view keeps its text, others drop it. */
    public ViewElementInfo toElementInfo() {
        View view = viewRef.get();
        ViewElementInfo info = new ViewElementInfo();
        // After the view is collected, only the bounds are reported.
        if (view != null) {
            info.populate(view, null, viewId);
            if (view instanceof TextView) {
                info.populateText((TextView) view);
                if (!rule.isEncrypted()) {
                    // populateText fills in the text first, so the text is cleared afterwards for
                    // views whose rule is not encrypted.
                    info.text = null;
                }
            }
        }
        info.bounds = rect;
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SensitiveView)) {
            return false;
        }
        SensitiveView that = (SensitiveView) o;
        return viewHash == that.viewHash && Objects.equals(rect, that.rect) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewHash, rect, key);
    }

    @Override
    public String toString() {
        // Only whether a key exists is printed, so the masked text stays out of logs.
        return "SensitiveView{rect=" + rect + ", key=" + (key != null) + ", rule=" + rule + '}';
    }
}
