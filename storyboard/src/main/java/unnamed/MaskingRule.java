/*
 * Holds the six collections exactly as the constructor received them, and the getters return those
 * same objects, not copies. Any change made through a getter is therefore seen by every reader of
 * the rule. The body rules are MaskAction collections, kept separately for the request and the
 * response; the header and URL collections hold names.
 */
package unnamed;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The masking applied to exchanges whose URL matches urlPattern: body actions for the request and
 * the response, headers to drop or mask, and URL path segments and query parameters to mask.
 */
public class MaskingRule {
    public final Pattern urlPattern;
    /**
     * Applied to request bodies only; responseRules covers response bodies. Each element is a
     * MaskAction.
     */
    public final Collection<MaskAction> requestRules;
    public final Collection<MaskAction> responseRules;
    public final Collection<String> excludedHeaders;
    public final Collection<String> maskedHeaders;
    public final Collection<String> urlPatterns;

    /**
     * Nothing is checked for null here, so a null collection fails only when a caller uses it.
     */
    public MaskingRule(Pattern urlPattern, Collection<MaskAction> requestRules, Collection<MaskAction> responseRules,
                       Collection<String> excludedHeaders, Collection<String> maskedHeaders, Collection<String> urlPatterns) {
        this.urlPattern = urlPattern;
        this.requestRules = requestRules;
        this.responseRules = responseRules;
        this.excludedHeaders = excludedHeaders;
        this.maskedHeaders = maskedHeaders;
        this.urlPatterns = urlPatterns;
    }

    public Pattern getUrlPattern() {
        return urlPattern;
    }

    public Collection<MaskAction> getRequestRules() {
        return requestRules;
    }

    public Collection<MaskAction> getResponseRules() {
        return responseRules;
    }

    public Collection<String> getExcludedHeaders() {
        return excludedHeaders;
    }

    public Collection<String> getMaskedHeaders() {
        return maskedHeaders;
    }

    /** Path segment and query parameter names whose values are masked in the URL. */
    public Collection<String> getUrlPatterns() {
        return urlPatterns;
    }
}
