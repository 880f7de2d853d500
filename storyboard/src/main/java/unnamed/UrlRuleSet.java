/*
 * Keeps an ordered list of URL rules taken from a configuration's rules collection and returns the
 * first rule whose matcher text occurs in a URL. loadRules replaces the whole list, parsing each
 * rule's req and res part lists and dropping rules that lack parts, a matcher or a type. matchRule
 * and loadRules share the instance lock.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class UrlRuleSet {

    public static final Logger log = LoggerFactory.getLogger(UrlRuleSet.class);
    public final Collection<UrlRule> rules;

    public UrlRuleSet() {
        this.rules = Collections.synchronizedList(new ArrayList<>());
    }
    
    /**
     * A null or empty url gives null. Matching uses plain contains, in load order, and waits for a
     * loadRules under way.
     */
    public synchronized UrlRule matchRule(String url) {
        
        UrlRule rule = null;

        if (!TextUtils.isEmpty(url)) {
            for (UrlRule r : rules) {
                if (url.contains(r.getUrlMatcher())) {
                    rule = r;
                    break;
                }
            }
        }

        return rule;
    }

    @SuppressWarnings("unchecked")
    public final Collection<UrlRule.Part> parseRuleParts(Collection<Map> rawParts) {
        if (rawParts != null && !rawParts.isEmpty()) {
            Collection<UrlRule.Part> parts = new ArrayList<>(rawParts.size());

            for (Map m : rawParts) {
                String id = (String) m.get("id");
                Collection<Map> attributes = (Collection<Map>) m.get("attributes");
                Collection<Map> path = (Collection<Map>) m.get("path");
                if (attributes != null && !attributes.isEmpty())
                    parts.add(new UrlRule.Part(id, attributes, path));
                else {
                    log.log('e', "wrong configuration attributes=%s,paths=%s", attributes, path);
                }

            }

            return parts;

        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void loadRules(RemoteConfig2 configuration) {
        // Clearing first means a configuration without rules leaves the set empty.
        rules.clear();
        final Collection<Map> l = (Collection<Map>) configuration.getCollection("rules", Collections.emptySet());
        for (Map m : l) {
            Collection<UrlRule.Part> requests = parseRuleParts((Collection<Map>) m.get("req"));
            Collection<UrlRule.Part> responses = parseRuleParts((Collection<Map>) m.get("res"));
            String urlMatcher = (String) m.get("urlMatcher");
            String type = (String) m.get("type");
            // a rule needs at least one part, a url matcher and a type
            if (CollectionUtils.isEmpty(requests) && CollectionUtils.isEmpty(responses) || TextUtils.isEmpty(urlMatcher) || TextUtils.isEmpty(type)) {
                log.log('e', "wrong configuration requests=%s, responses=%s", requests, responses);
                continue;
            }
            // Accepted rules keep configuration order, which decides which rule matchRule returns
            // when several matchers fit.
            rules.add(new UrlRule(urlMatcher, type, requests, responses));
        }
    }

    public boolean isEmpty() {
        return rules.isEmpty();
    }
}
