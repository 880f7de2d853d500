/*
 * Holds one NetworkPayloadFilter per reporter and passes both rule lookups to it; configuration
 * changes reach the filter through applyConfig.
 */
package unnamed;

import java.net.URL;

/**
 * Base of the network capture paths: holds the rawCapture filter rules and finds the rule that
 * applies to a URL or to a finished exchange.
 */
public abstract class EventReporter {
    public final NetworkPayloadFilter filter = new NetworkPayloadFilter();

    public EventReporter(RemoteConfig2 config) {
        // This runs during construction, so a subclass override of applyConfig runs before the
        // subclass's own fields are assigned.
        applyConfig(config);
    }

    /** Loads the filtering and masking rules of the config's rawCapture section. */
    public void applyConfig(RemoteConfig2 config) {
        filter.onConfig(config);
    }

    /** The first rule that accepts the whole exchange (sampling included), or null. */
    public PayloadFilterRule findRule(HttpTransaction transaction) {
        return filter.findMatchingRule(transaction);
    }

    /** The first rule whose hosts and URL patterns accept the URL, or null. */
    public PayloadFilterRule getFilterRule(URL url) {
        return filter.findRuleForUrl(url);
    }
}
