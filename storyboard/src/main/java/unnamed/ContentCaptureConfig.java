/*
 * Holds the selector settings read from remote configuration: a depth limit and the attribute
 * names each level of a selector shows.
 */
package unnamed;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * How view selectors are built: the most levels a selector keeps (counted from the view up) and
 * the attributes each level shows ("id", "class_name", "index").
 */
public class ContentCaptureConfig {
    /**
     * Shared and unmodifiable; fromConfig copies whatever collection it gets, so instances built
     * there never hold this list itself.
     */
    public static final List<String> DEFAULT_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("id", "class_name"));

    public final int maxDepth;
    public final List<String> attributes;

    public ContentCaptureConfig(int maxDepth, List<String> attributes) {
        this.maxDepth = maxDepth;
        this.attributes = attributes;
    }

    /**
     * Reads the "selectorBuilder" section ("maxDepth", "attributes"); absent values give no depth
     * limit and the id and class name.
     */
    public static ContentCaptureConfig fromConfig(RemoteConfig2 config) {
        RemoteConfig2 section = config.getSection("selectorBuilder");
        // Read as a Number so an integer or floating value works; intValue truncates, so 3.9 gives
        // a depth of 3, while the default leaves depth unlimited.
        Number maxDepth = (Number) section.get("maxDepth", Integer.MAX_VALUE);
        Collection attributes = section.getCollection("attributes", DEFAULT_ATTRIBUTES);
        return new ContentCaptureConfig(maxDepth.intValue(), new ArrayList<String>(attributes));
    }

    @Override
    public String toString() {
        return "ContentCaptureConfig{maxDepth=" + maxDepth + ", attributes=" + attributes + '}';
    }
}
