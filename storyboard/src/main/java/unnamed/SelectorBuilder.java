/*
 * Builds a selector for a view as one add call per view, from the view out through its ancestors,
 * with each level put in front and the levels joined with SEPARATOR. The ContentCaptureConfig
 * decides which attributes a level shows and how many levels are kept. reset clears the levels so
 * one builder can serve another view.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Builds a view's selector, a path of levels from the outermost view down to the view, such as
 * "LinearLayout#form > EditText#password". Views are added from the view upwards.
 */
public class SelectorBuilder {
    public static final String SEPARATOR = " > ";

    public final ContentCaptureConfig config;
    public final LinkedList<String> levels = new LinkedList<>();

    public SelectorBuilder(ContentCaptureConfig config) {
        this.config = config;
    }

    public static SelectorBuilder of(ContentCaptureConfig config) {
        // Without a config, every level is kept and the default attributes are used.
        return new SelectorBuilder(config != null ? config : new ContentCaptureConfig(Integer.MAX_VALUE, ContentCaptureConfig.DEFAULT_ATTRIBUTES));
    }

    /** Puts the view's level in front of those added so far; levels past maxDepth are not kept. */
    public SelectorBuilder add(View view) {
        // Because views come from the bottom, a maxDepth of 2 keeps the view and its parent and
        // drops every outer ancestor.
        if (levels.size() < config.maxDepth) {
            levels.addFirst(level(view, config));
        }
        return this;
    }

    public void reset() {
        levels.clear();
    }

    public String build() {
        // With no levels, this gives an empty string.
        return String.join(SEPARATOR, levels);
    }

    /** One level: class name, "#" and id name, and ":index" in the parent, as the attributes ask. */
    public static String level(View view, ContentCaptureConfig config) {
        StringBuilder level = new StringBuilder();
        if (config.attributes.contains("class_name")) {
            level.append(view.getClass().getSimpleName());
        }
        // A view without an id name gets no "#" part.
        String id = config.attributes.contains("id") ? ViewUtils.getViewId(view) : null;
        if (id != null) {
            level.append('#').append(id);
        }
        // The index is left out when the parent is not a ViewGroup, as for a root view.
        if (config.attributes.contains("index") && view.getParent() instanceof ViewGroup) {
            level.append(':').append(((ViewGroup) view.getParent()).indexOfChild(view));
        }
        return level.toString();
    }
}
