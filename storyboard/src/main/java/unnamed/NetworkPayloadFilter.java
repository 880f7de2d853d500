/*
 * Turns the "rawCapture" section of a remote configuration into two rule sets and applies them to
 * captured HTTP traffic. onConfig fills maskingRules first and then rebuilds filterRules, with
 * mergeFilteringRules folding top-level keys into the filteringRules list as one extra rule.
 * findMatchingRule tries the filter rules in list order, and the first rule whose sample, status,
 * URL and content-type checks all pass is returned. filterUrlPayloads returns every masking rule
 * whose URL regex is found in a URL. Regex flags come from the static caseInsensitive field, so
 * that field must be set before patterns compile.
 */
package unnamed;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class is responsible to parse the filtering rules from the given raw config.
 */
public class NetworkPayloadFilter implements ActivityLifecycleListener {
    public static final Logger logger = LoggerFactory.getLogger(NetworkPayloadFilter.class);

    /**
     * Used by both rule builders when a rule has no "statusCodes" key; these are boxed Integers,
     * so contains(int) in isStatusCodeAllowed autoboxes and compares by value.
     */
    public static final Collection defaultStatusCodes = Arrays.asList( HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_PAYMENT_REQUIRED,
            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_BAD_METHOD, HttpURLConnection.HTTP_NOT_ACCEPTABLE,
            HttpURLConnection.HTTP_PROXY_AUTH, HttpURLConnection.HTTP_CLIENT_TIMEOUT,
            HttpURLConnection.HTTP_CONFLICT, HttpURLConnection.HTTP_GONE,
            HttpURLConnection.HTTP_LENGTH_REQUIRED, HttpURLConnection.HTTP_PRECON_FAILED,
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE, HttpURLConnection.HTTP_REQ_TOO_LONG,
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE, 416, 417, HttpURLConnection.HTTP_INTERNAL_ERROR,
            HttpURLConnection.HTTP_NOT_IMPLEMENTED, HttpURLConnection.HTTP_BAD_GATEWAY,
            HttpURLConnection.HTTP_UNAVAILABLE, HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
            HttpURLConnection.HTTP_VERSION
    );

    /**
     * Case-sensitive; any URL containing "thickclient" anywhere fails matchesUrl for every rule.
     */
    public static final Pattern thickClientPattern = Pattern.compile("thickclient");

    // true when the config turns off "caseSensitiveRegex"
    public static boolean caseInsensitive = true;

    /**
     * Maps action names to the codes stored in MaskAction; actionTypeCode returns 0 for any other
     * name.
     */
    public static final Map actionTypes = new HashMap<>();

    static {
        actionTypes.put("dropPayload", 1);
        actionTypes.put("maskField", 2);
    }

    /**
     * Replaced as a whole by onConfig and setMaskingRules, never edited in place.
     */
    public Collection maskingRules = new ArrayList<>();

    public final List thickClientPatterns = new ArrayList<>();
    /**
     * Order matters, because findMatchingRule and findRuleForUrl stop at the first rule that
     * matches.
     */
    public List filterRules = new ArrayList<>();

    public NetworkPayloadFilter() {
        thickClientPatterns.add(0, Pattern.compile("thickclient"));
    }

    public final List parseFilteringRules(RemoteConfig2 config) {
        // Refreshed before any pattern is compiled, because compileUrlPatterns reads it. The field
        // is static, so every instance shares the last value set here or in parseMaskingRules.
        caseInsensitive = !(Boolean) config.get("caseSensitiveRegex", false);

        List rules = new ArrayList<>();
        // Top-level size limit, 4096 when absent; buildRule passes it on as the default, so a rule
        // without its own "maxPayLoadSize" inherits it.
        int maxPayloadSize = (Integer)config.get("maxPayLoadSize", 4096);
        Collection filteringRules = config.getList("filteringRules");
        // With no rule list, one rule is built from the top-level keys; otherwise each entry
        // becomes one rule and the top-level keys matter only if mergeFilteringRules appended them
        // as an entry.
        if (CollectionUtils.isEmpty(filteringRules)) {
            PayloadFilterRule rule = buildDefaultRule(config, maxPayloadSize);
            rules.add(rule);
        } else {
            for (RemoteConfig2 rawRule : (Collection<RemoteConfig2>) filteringRules) {
                PayloadFilterRule rule = buildRule(rawRule, maxPayloadSize);
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * Falls back to 100 for null or out-of-range values; for example, 150 or -5 both give 100,
     * while 0 is kept and rejects every event.
     */
    public final int parseSampleRate(RemoteConfig2 rawRule) {
        Integer sampleRate = (Integer)rawRule.get("sampleRate", 100);

        return (sampleRate != null && sampleRate >= 0 && sampleRate <= 100) ? sampleRate : 100;
    }

    /**
     * The default rule always samples at 100 and has no include patterns, so its "urlRegex"
     * patterns only exclude URLs that match them.
     */
    public final PayloadFilterRule buildDefaultRule(RemoteConfig2 rawRule, int maxPayloadSize) {
        Collection statusCodes = rawRule.getCollection("statusCodes", defaultStatusCodes);
        Collection hosts = rawRule.getCollection("hosts", Collections.emptySet());
        Collection contentTypes = rawRule.getCollection("contentType",
                Collections.emptySet());

        List excludeUrlPatterns = compileUrlPatterns("urlRegex", rawRule);

        int sampleRate = 100;

        return new PayloadFilterRule(maxPayloadSize, sampleRate, statusCodes,
                hosts, contentTypes, Collections.emptyList(), excludeUrlPatterns);
    }

    public final PayloadFilterRule buildRule(RemoteConfig2 rawRule, int defaultMaxSize) {
        int maxPayloadSize = (Integer)rawRule.get("maxPayLoadSize", defaultMaxSize);

        int sampleRate = parseSampleRate(rawRule);

        Collection statusCodes = rawRule.getCollection("statusCodes", defaultStatusCodes);
        Collection hosts = rawRule.getCollection("hosts", Collections.emptySet());
        Collection contentTypes = rawRule.getCollection("contentType", Collections.emptySet());

        // Both lists compile separately; isUrlExcluded later decides which one applies.
        List includePatterns = compileUrlPatterns("urlRegexToInclude", rawRule);
        List excludePatterns = compileUrlPatterns("urlRegexToExclude", rawRule);

        return new PayloadFilterRule(maxPayloadSize,
                sampleRate, statusCodes, hosts, contentTypes, includePatterns, excludePatterns);
    }

    /**
     * A regex that fails to compile is logged and dropped. If every include regex fails, the rule
     * ends up with no patterns and stops filtering by URL at all.
     */
    public final List compileUrlPatterns(String key, RemoteConfig2 rawRule) {
        Collection urlRegex = rawRule.getCollection(key, Collections.emptySet());
        List patterns = new ArrayList(urlRegex.size());
        for (String pattern : (Collection<String>) urlRegex) {
            try {
                patterns.add(Pattern.compile(pattern, (caseInsensitive ? Pattern.CASE_INSENSITIVE : 0)));
            } catch (Exception e) {
                logger.log('e', "failed to compile regular expression=%s",pattern);
            }
        }
        if (patterns.isEmpty()) {
            logger.log('d', "no urls in key: %s, regular expression filter received",key);
        } else {
            logger.log('d', "received new url in key: %s filters =%s", key, thickClientPatterns);
        }
        return patterns;
    }

    @Override
    public void onConfig(RemoteConfig2 rawConfig) {
        // Identity comparison: only the shared empty-config instance is ignored, and the current
        // rules stay in place.
        if (rawConfig == ConfigProvider.emptyConfig()) {
            return;
        }
        // Masking rules are parsed first. parseFilteringRules then sets caseInsensitive again from
        // the same section before the URL patterns compile.
        maskingRules = parseMaskingRules(rawConfig);
        loadFilteringRules(rawConfig);
    }

    /**
     * Each rule draws its own random ratio in matchesEvent, so an event rejected by one rule's
     * sampling can still be taken by a later rule. Returns null when no rule matches.
     */
    public PayloadFilterRule findMatchingRule(HttpTransaction event) {
        for (PayloadFilterRule rule : (List<PayloadFilterRule>) filterRules) {
            if (matchesEvent(rule, event)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Applies only the host and URL-regex checks, with no sampling, status or content-type checks.
     */
    public PayloadFilterRule findRuleForUrl(URL url) {
        for (PayloadFilterRule rule : (List<PayloadFilterRule>) filterRules) {
            if (matchesUrl(rule, url)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Uses find(), so a masking pattern only has to occur somewhere in the URL. Several rules can
     * match the same URL. An exception in one rule is logged and skips only that rule.
     */
    public List filterUrlPayloads(String url) {
        final List result = new ArrayList<>();
        if (TextUtils.isEmpty(url)) {
            logger.log('w', "filter out empty url =%s", url);
            // Null or empty input returns an immutable empty list, not the mutable result list.
            return Collections.emptyList();
        }
        for (MaskingRule maskingRule : (Collection<MaskingRule>) maskingRules) {
            try {
                Matcher matcher = maskingRule.getUrlPattern().matcher(url);
                if (matcher != null && matcher.find()) {
                    logger.log('d', "filter Payload event for matcher=%s", matcher);
                    result.add(maskingRule);
                }
            } catch (Exception e) {
                logger.log('e', "failed to matches for url=%s", url);
            }
        }
        return result;
    }

    /**
     * All five checks are evaluated before any logging, so every failing reason is logged rather
     * than only the first one.
     */
    public final boolean matchesEvent(PayloadFilterRule rule, HttpTransaction event) {
        URL url = null;
        int sampleRatio = RemoteConfig.randomRatio() ;
        int statusCode = event.getStatusCode();
        url = event.getUrl();
        List rawRequestContentTypes;
        // Header content types are read only when that side has a body. A body length of zero
        // gives null, which matchesContentType treats as a match.
        if (event.getRequestContentLength() > 0) {
            rawRequestContentTypes = event.getRequestHeaders().get("Content-Type");
        } else {
            rawRequestContentTypes = null;
        }
        List rawResponseContentTypes;
        if (event.getResponseContentLength()>0) {
            rawResponseContentTypes = event.getResponseHeaders().get("Content-Type");
        } else {
            rawResponseContentTypes = null;
        }
        // Example: with a rule rate of 30 and a drawn ratio of 45, 45 <= 30 is false, so the event
        // is filtered out.
        boolean matchesSampleRatio = isSampled(rule, sampleRatio);
        boolean matchesStatusCode = isStatusCodeAllowed(rule, statusCode);
        boolean matchesUrl = matchesUrl(rule, url);
        boolean matchesRequestContentType = matchesContentType(rule, rawRequestContentTypes);
        boolean matchesResponseContentType = matchesContentType(rule, rawResponseContentTypes);

        if (!matchesSampleRatio) {
            logger.log('d', "Event is filtered out due to sampleRatio:%d > filterModelSampleRatio: %d",
                    sampleRatio, rule.getSampleRate());
        }

        if (!matchesStatusCode) {
            logger.log('d', "Event is filtered out due to response code %d", statusCode);
        }

        if (!matchesUrl) {
            logger.log('d', "Event is filtered out due to url %s", String.valueOf(url));
        }

        if (!matchesRequestContentType) {
            logger.log('d', "Event is filtered out due to request content type %s", rawRequestContentTypes);
        }

        if (!matchesResponseContentType) {
            logger.log('d', "Event is filtered out due to response content type %s", rawResponseContentTypes);
        }

        return matchesSampleRatio && matchesStatusCode && matchesUrl && matchesRequestContentType && matchesResponseContentType;
    }
    /**
     * An empty code set admits any status. With the default list, a 404 passes but a 200 does not.
     */
    public final boolean isStatusCodeAllowed(PayloadFilterRule rule, int statusCode) {
        return rule.getStatusCodes().isEmpty() || rule.getStatusCodes().contains(statusCode);
    }

    public final boolean isSampled(PayloadFilterRule rule, int sampleRatio) {
        // The ratio is 1..100: a rule rate of 0 rejects every event, 100 admits every one.
        return sampleRatio <= rule.getSampleRate();
    }

    /**
     * Containment rather than equality: a rule host matches any URL host that contains it as a
     * substring. A null host fails whenever the rule lists hosts.
     */
    public final boolean matchesHost(PayloadFilterRule rule, String rawHost) {
        if (CollectionUtils.isEmpty(rule.getHosts())) {
            return true;
        }
        if (rawHost != null) {
            for (String host : (Collection<String>) rule.getHosts()) {
                if (rawHost.contains(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean matchesUrl(PayloadFilterRule rule, URL url) {
        if (url == null) {
            return false;
        }
        String stringUrl = url.toString();
        // The thickclient check runs on the full URL string before the host and regex checks.
        if (TextUtils.isEmpty(stringUrl) || thickClientPattern.matcher(stringUrl).find()) {
            logger.log('w', " filter out empty OR thickClient url =%s", url);
            return false;
        }
        if (!matchesHost(rule, url.getHost())) {
            return false;
        }
        // Regexes are applied to the whole URL string, path and query included, not just the host.
        return !isUrlExcluded(url.toString(), rule);
    }

    /**
     * Substring containment, so a rule entry "json" matches a header value "application/json;
     * charset=utf-8". Any one header value matching any one rule entry is enough.
     */
    public final boolean matchesContentType(PayloadFilterRule rule, List rawContentTypes) {
        if (CollectionUtils.isEmpty(rule.getContentTypes()) || CollectionUtils.isEmpty(rawContentTypes)) {
            return true;
        }
        for (String rawContentType : (List<String>) rawContentTypes) {
            for (String contentType : (Collection<String>) rule.getContentTypes()) {
                if (rawContentType.contains(contentType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no patterns, nothing is excluded. With include patterns only, a URL is excluded unless
     * one of them is found. Once any exclude pattern exists, only the exclude patterns decide and
     * the include patterns are ignored.
     */
    public final boolean isUrlExcluded(String url, PayloadFilterRule rule) {
        if (isUnfiltered(rule)) {
            return false;
        }

        if (hasIncludeRulesOnly(rule)) {
            return !matchesAnyPattern(url, rule.getIncludeUrlPatterns());
        }

        if (hasExcludeRules(rule)) {
            warnConflictingRules(rule);
            return matchesAnyPattern(url, rule.getExcludeUrlPatterns());
        }

        return false;
    }

    public final boolean isUnfiltered(PayloadFilterRule rule) {
        return CollectionUtils.isEmpty(rule.getIncludeUrlPatterns()) && CollectionUtils.isEmpty(rule.getExcludeUrlPatterns());
    }

    public final boolean hasIncludeRulesOnly(PayloadFilterRule rule) {
        return !CollectionUtils.isEmpty(rule.getIncludeUrlPatterns()) && CollectionUtils.isEmpty(rule.getExcludeUrlPatterns());
    }

    public final boolean hasExcludeRules(PayloadFilterRule rule) {
        return !CollectionUtils.isEmpty(rule.getExcludeUrlPatterns());
    }

    public final boolean hasBothRules(PayloadFilterRule rule) {
        return !CollectionUtils.isEmpty(rule.getIncludeUrlPatterns()) && !CollectionUtils.isEmpty(rule.getExcludeUrlPatterns());
    }

    /**
     * Only logs; the exclude-wins behaviour itself comes from the branch order in isUrlExcluded.
     */
    public final void warnConflictingRules(PayloadFilterRule rule) {
        if (hasBothRules(rule)) {
            logger.log('s', "error rawConfig contains both "
                    + "urlRegexToInclude" + " and "
                    + "urlRegexToExclude"
                    + " applying "
                    + "urlRegexToExclude" + " logic ONLY");
        }
    }

    /**
     * Returns true on the first pattern found anywhere in the input; anchors inside the regex are
     * needed to force a full match. A pattern that throws is logged and the next one is tried.
     */
    public final boolean matchesAnyPattern(String input, Collection patterns) {
        for (Pattern pattern : (Collection<Pattern>) patterns) {
            try {
                Matcher matcher = pattern.matcher(input);
                if (matcher.find()) {
                    logger.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                logger.log('e', "failed to matches for url=%s", input);
            }
        }
        return false;
    }

    /**
     * A name that is unknown or empty maps to 0. HashMap.containsKey(null) is false, so null also
     * gives 0.
     */
    public final int actionTypeCode(String actionType) {
        if (actionTypes.containsKey(actionType)) {
            return (int)actionTypes.get(actionType);
        }
        return 0;
    }

    public final void loadFilteringRules(RemoteConfig2 rawConfig) {
        // Cleared first, so an exception while parsing leaves an empty rule list rather than the
        // old rules.
        filterRules = new ArrayList<PayloadFilterRule>();
        RemoteConfig2 networkConfig = rawConfig.getSection("rawCapture");
        // An empty section skips merging and goes straight to parsing.
        if (!networkConfig.isEmpty()) {
            networkConfig = mergeFilteringRules(networkConfig);
        }
        filterRules = parseFilteringRules(networkConfig);
    }

    /**
     * Merges only when a "filteringRules" list exists. Top-level hosts, statusCodes, contentType
     * and urlRegex are copied into one new map, which is appended as the last rule. "urlRegex"
     * becomes "urlRegexToExclude", so it keeps the exclude-only meaning it has in
     * buildDefaultRule. The appended rule has no sampleRate or maxPayLoadSize, so it gets 100 and
     * the top-level size.
     */
    public final RemoteConfig2 mergeFilteringRules(RemoteConfig2 rawConfig) {
        Map rawConfigMap = rawConfig.asMap();
        if (rawConfigMap.containsKey("filteringRules")) {
            HashMap outerFilterParameters = new HashMap();
            if (rawConfigMap.containsKey("hosts")) {
                outerFilterParameters.put("hosts",
                        rawConfigMap.get("hosts"));
            }
            if (rawConfigMap.containsKey("statusCodes")) {
                outerFilterParameters.put("statusCodes",
                        rawConfigMap.get("statusCodes"));
            }
            if (rawConfigMap.containsKey("contentType")) {
                outerFilterParameters.put("contentType",
                        rawConfigMap.get("contentType"));
            }
            if (rawConfigMap.containsKey("urlRegex")) {
                outerFilterParameters.put("urlRegexToExclude",
                        rawConfigMap.get("urlRegex"));
            }
            // If none of the four keys is present, the config is returned unchanged and no extra
            // rule is added.
            if (!CollectionUtils.isEmpty(outerFilterParameters)) {
                Collection mergedConfig =
                        (Collection)rawConfigMap.get("filteringRules");
                mergedConfig.add(outerFilterParameters);
                // The mutated map is rewrapped, so parseFilteringRules sees the list with the
                // appended rule.
                rawConfig = new ConfigWrapper(rawConfigMap, 0, ConfigManager.getInstance());
            }
        }
        return rawConfig;
    }


    /**
     * Reads the "actions" list of the given "request" or "response" subsection. A TreeSet needs
     * MaskAction to be comparable and drops actions that compare equal.
     */
    public final Collection parseActions(String key, RemoteConfig2 rawRule) {
        RemoteConfig2 request = rawRule.getSection(key);
        TreeSet result = new TreeSet();
        if (!request.isEmpty()) {
            Collection actions = request.getList("actions");
            for (RemoteConfig2 action : (Collection<RemoteConfig2>) actions) {
                // A missing actionType becomes "" and so maps to code 0.
                String rawActionCode = (String)action.get("actionType", "");

                String rawActionPattern = (String)action.get("pattern", "");


                int actionCode = actionTypeCode(rawActionCode);
                // Pattern bytes use the platform default charset.
                byte[] actionPattern = rawActionPattern.getBytes();
                result.add(new MaskAction(actionCode, actionPattern));
            }
        }
        return result;
    }

    /**
     * Each entry of the "masking" list becomes one MaskingRule keyed by its "urlRegex". Empty
     * entries are skipped. Any exception while parsing or compiling one entry is logged and drops
     * only that entry.
     */
    public final Collection parseMaskingRules(RemoteConfig2 rawConfig) {
        Collection result = new ArrayList();

        RemoteConfig2 network = rawConfig.getSection("rawCapture");

        if (!network.isEmpty()) {
            // Set from this same configuration before the masking patterns compile.
            caseInsensitive = !(Boolean) network.get("caseSensitiveRegex", false);

            Collection maskingRules = network.getList("masking");

            for(RemoteConfig2 maskingRule: (Collection<RemoteConfig2>) maskingRules) {
                if (!maskingRule.isEmpty()) {

                    String maskingPattern = (String)maskingRule.get("urlRegex");

                    try {
                        Collection requestActions = parseActions("request", maskingRule);
                        Collection responseActions = parseActions("response", maskingRule);

                        Collection headersToExclude = maskingRule.getCollection("headersToExclude", Collections.emptyList());
                        Collection headersToMask = maskingRule.getCollection("headersToMask", Collections.emptyList());
                        Collection urlPathAndParamsToMask = maskingRule.getCollection("urlPathAndParamsToMask", Collections.emptyList());

                        // The URL regex compiles last, so an invalid one discards the actions and
                        // header lists already read for that entry.
                        result.add(new MaskingRule(Pattern.compile(maskingPattern, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0),
                                requestActions, responseActions,
                                headersToExclude, headersToMask, urlPathAndParamsToMask));
                    } catch (Exception e) {
                        logger.log('e', "failed to compile regular expression=%s",maskingPattern, e);

                    }
                }
            }
        }
        return result;
    }

    /**
     * Replaces only the masking rules; filterRules keeps its current contents.
     */
    public void setMaskingRules(RemoteConfig2 config) {
        this.maskingRules = parseMaskingRules(config);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
