/*
 * Plain holder whose seven values are set in the constructor and returned unchanged by the
 * getters; it has no matching logic of its own. The collections are stored untyped and unchecked,
 * so their element types depend on whoever builds the rule.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

/**
 * One rawCapture filtering rule: which exchanges are captured (status codes, hosts, content
 * types, URL patterns, sample rate) and how many body bytes are kept.
 */
public class PayloadFilterRule {
    public final int maxLength;
    public final int sampleRate;
    public final Collection statusCodes;
    public final Collection hosts;
    public final Collection contentTypes;
    /**
     * These two are Lists, unlike the other collections, so the patterns keep the order they were
     * given in.
     */
    public final List includeUrlPatterns;
    public final List excludeUrlPatterns;

    /**
     * No range checks are made: a sampleRate outside 0..100 or a negative maxLength is stored as
     * given.
     */
    public PayloadFilterRule(int maxLength, int sampleRate, Collection statusCodes, Collection hosts,
                             Collection contentTypes, List includeUrlPatterns, List excludeUrlPatterns) {
        this.maxLength = maxLength;
        this.sampleRate = sampleRate;
        this.statusCodes = statusCodes;
        this.hosts = hosts;
        this.contentTypes = contentTypes;
        this.includeUrlPatterns = includeUrlPatterns;
        this.excludeUrlPatterns = excludeUrlPatterns;
    }

    /** The most body bytes kept per request or response. */
    public int getMaxLength() {
        return maxLength;
    }

    /** Percentage (0..100) of matching exchanges that are captured. */
    public int getSampleRate() {
        return sampleRate;
    }

    public Collection getStatusCodes() {
        return statusCodes;
    }

    public Collection getHosts() {
        return hosts;
    }

    public Collection getContentTypes() {
        return contentTypes;
    }

    /** Compiled Patterns. */
    public Collection getIncludeUrlPatterns() {
        return includeUrlPatterns;
    }

    /** Compiled Patterns. */
    public Collection getExcludeUrlPatterns() {
        return excludeUrlPatterns;
    }
}
