/*
 * An immutable description of one URL rule: a matcher string, a type, and the request and response
 * parts to capture. Each part is a Part holding an id plus collections of attribute maps and path
 * maps.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * A rule for the URLs that contain its matcher: the parts of requests and responses to capture.
 */
public class UrlRule {
    public final String urlMatcher;
    public final String type;
    /**
     * The collections are stored as passed, not copied, so changes the caller makes later remain
     * visible through the rule.
     */
    public final Collection<Part> requestParts;
    public final Collection<Part> responseParts;

    public UrlRule(String urlMatcher, String type, Collection<Part> requestParts, Collection<Part> responseParts) {
        this.urlMatcher = urlMatcher;
        this.type = type;
        this.requestParts = requestParts;
        this.responseParts = responseParts;
    }

    public String getUrlMatcher() {
        return urlMatcher;
    }

    /**
     * A part of a message: its id, the attributes to capture and the path to them.
     */
    public static class Part {
        public final String id;
        public final Collection<Map> attributes;
        public final Collection<Map> path;

        public Part(String id, Collection<Map> attributes, Collection<Map> path) {
            this.id = id;
            this.attributes = attributes;
            this.path = path;
        }
    }
}
