/*
 * Masks captured network payloads before they are stored. A PayLoad event that is not a
 * thirdPartyEvent has its URL path segments and query values starred out, its request and response
 * bodies blanked or pattern-masked, chosen header values zero-filled and excluded headers dropped.
 * The event's target is then replaced by a NetworkEventPayload, built from a new HttpRequestMetric
 * and maxPayloadSize. onConfig sets the size cap, the top-level URL patterns and the per-URL
 * rules, so before it runs only the defaults apply. Every other event is left untouched and still
 * reports Processed.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import unnamed.InputEventType.EventType;

public class PayloadProcessor extends EventProcessor2 implements ActivityLifecycleListener {
    public static final Logger logger = LoggerFactory.getLogger(PayloadProcessor.class);

    /**
     * 180000 ms, checked against the payload's duration.
     */
    public static final long MAX_DURATION = TimeUnit.MINUTES.toMillis(3);

    public final NetworkPayloadFilter ruleProvider;
    /**
     * Used until onConfig reads maxPayLoadSize from the rawCapture section.
     */
    public int maxPayloadSize = 4096;
    public Collection<String> urlPatternsToMask = Collections.emptySet();

    public PayloadProcessor() {
        ruleProvider = new NetworkPayloadFilter();
    }

    @Override
    public EventProcessor2.ProcessResult process(@NonNull EventType eventType, @NonNull UserActionEvent event, @NonNull AnimationSegmentTracker context) {
        // Events that fail this test return Processed without any change.
        if (EventType.PayLoad == eventType && event.getEventCategory() != unnamed.EventType.thirdPartyEvent) {
            HttpRequestMetric payload = event.getDeviceInfo();
            // A missing request is allowed through; only a missing payload or response discards
            // the event.
            if (payload == null || payload.getResponse() == null) {
                logger.log('w', "Unexpected state: payload data is null for payload event");
                return ProcessResult.Discard;
            }
            // The top-level patterns apply to every URL, each rule's after them.
            String maskedUrl = maskUrl(payload.getUrl(), urlPatternsToMask);
            // Rules are chosen by the URL as captured, before any masking, not by maskedUrl.
            List<MaskingRule> rules = ruleProvider.filterUrlPayloads(payload.getUrl());
            HttpMessage maskedRequest = payload.getRequest();
            HttpMessage maskedResponse = payload.getResponse();
            // Gives -1 for durations over three minutes.
            long duration = validateDuration(payload, event);

            // Rules apply in list order. Each rule's body masks act on the previous rule's output,
            // while the header steps change the original request and response header maps in
            // place.
            for (MaskingRule rule : rules) {
                if (rule == null) {
                    continue;
                }
                if (!rule.getUrlPatterns().isEmpty()) {
                    maskedUrl = maskUrl(maskedUrl, rule.getUrlPatterns());
                }
                maskedRequest = maskPayload(maskedRequest, rule.getRequestRules());
                maskedResponse = maskPayload(maskedResponse, rule.getResponseRules());

                // Masking runs before removal, so a header that is both masked and excluded ends
                // up removed.
                maskHeaderValues(payload.getRequest(), rule);
                maskHeaderValues(payload.getResponse(), rule);

                removeExcludedHeaders(payload.getRequest(), rule);
                removeExcludedHeaders(payload.getResponse(), rule);
            }
            payload.setUrl(maskedUrl);
            // With no rules, removeExcludedHeaders gets null and drops only headers whose key is
            // null.
            if (rules.isEmpty()) {
                removeExcludedHeaders(payload.getRequest(), null);
                removeExcludedHeaders(payload.getResponse(), null);
            }

            // payload.getUrl() now returns the masked URL set just above.
            HttpRequestMetric updatedPayload = new HttpRequestMetric(payload.getUrl(),
                    payload.getMethod(), payload.getStatusCode(), maskedRequest,
                    maskedResponse, duration, payload.getStartTime(), payload.getProtocol());

            event.setInteractionTarget(new NetworkEventPayload(updatedPayload, maxPayloadSize));
        }
        return EventProcessor2.ProcessResult.Processed;
    }

    public final long validateDuration(HttpRequestMetric payload, UserActionEvent payloadEvent) {
        long duration = payload.getDuration();
        // For example, 200000 ms is over 180000, so 3 minutes is logged, the message is added to
        // the event as an extra, and -1 is returned. Exactly 180000 ms is kept.
        if (duration > MAX_DURATION) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(payload.getDuration());
            String data = String.format(Locale.getDefault(), "Invalid Duration time onPayloadEvent: %d", minutes);
            logger.log('e', data);
            payloadEvent.putExtra("PayLoadProcessor", data);
            return -1;
        }
        return payload.getDuration();
    }

    @Override
    public void onConfig(@NonNull RemoteConfig2 config) {
        RemoteConfig2 rawCapture = config.getSection("rawCapture");
        // The stored value must be an Integer, or this cast throws ClassCastException.
        maxPayloadSize = (Integer) rawCapture.get("maxPayLoadSize", 4096);
        urlPatternsToMask = rawCapture.getCollection("urlPathAndParamsToMask", Collections.emptySet());
        // The whole config is passed here, not just the rawCapture section.
        ruleProvider.setMaskingRules(config);
    }

    @Override
    public Collection<String> getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }


    @Nullable
    public final String maskUrl(final String url, @Nullable Collection<String> patterns) {
        // An empty URL, or no patterns, returns the input unchanged.
        if (TextUtils.isEmpty(url) || CollectionUtils.isEmpty(patterns)) {
            return url;
        }

        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                return url;
            }

            Uri.Builder builder = uri.buildUpon();
            // The path is cleared and then rebuilt below from the possibly masked segments.
            builder.path("");

            // A path segment matching a pattern has the segment after it masked.
            ArrayList<String> pathSegments = new ArrayList<>(uri.getPathSegments());
            for (int i = 0; i < pathSegments.size(); i++) {
                String segment = pathSegments.get(i);
                for (String pattern : patterns) {
                    if (segment.equalsIgnoreCase(pattern)) {
                        int valueIndex = i + 1;
                        if (valueIndex < pathSegments.size()) {
                            pathSegments.set(valueIndex, maskValue(pathSegments.get(valueIndex)));
                            i = valueIndex;
                        }
                        break;
                    }
                }
            }

            for (String segment : pathSegments) {
                builder.appendPath(segment);
            }
            // The query is rebuilt one name at a time. getQueryParameterNames gives each name once
            // and getQueryParameter returns its first value, so a repeated parameter keeps only
            // one value.
            builder.clearQuery();

            for (String param : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(param);
                for (String pattern : patterns) {
                    if (param.equalsIgnoreCase(pattern)) {
                        // A parameter name that matches a pattern, ignoring case, has its value
                        // starred out: token=abc becomes token=***.
                        value = maskValue(value);
                        break;
                    }
                }
                builder.appendQueryParameter(param, value);
            }

            Uri modifyUri = builder.build();
            return modifyUri != null ? modifyUri.toString() : url;

        } catch (Exception e) {
            logger.log('e', "Error masking URL: " + e.getMessage());
            return url;
        }
    }


    @Nullable
    public final HttpMessage maskPayload(@Nullable HttpMessage message, @NonNull Collection<MaskAction> rules) {
        if (message == null || rules.isEmpty()) {
            return message;
        }

        // A type 1 rule wins over all others: the body is dropped and its length is set to 0,
        // while headers, the truncated flag and the debug level are kept.
        if (!CollectionUtils.filter(rules, t -> t.getType() == 1).isEmpty()) {
            return new HttpMessage(message.getHeaders(), null, 0L, message.isTruncated(), message.getDebugLevel());
        }
        Collection<MaskAction> filteredRules = CollectionUtils.filter(rules, t -> t.getType() == 2);
        if (CollectionUtils.isEmpty(filteredRules)) {
            return message;
        }

        // The byte patterns from type 2 rules go to MaskingHelper. A null result falls back to the
        // unmasked message.
        Collection<byte[]> patterns = CollectionUtils.map(filteredRules, MaskAction::getPattern);
        if (CollectionUtils.isEmpty(patterns)) {
            return message;
        }

        MaskingHelper helper = new MaskingHelper();
        HttpMessage m = helper.applyMask(message, patterns);
        return m == null ? message : m;
    }

    public final void removeExcludedHeaders(
            HttpMessage headers, MaskingRule rule) {
        if (headers == null || CollectionUtils.isEmpty(headers.getHeaders())) {
            return;
        }

        // Null keys are always removed; named headers only when the rule excludes them.
        Iterator<String> iter = headers.getHeaders().keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // When rule is null, only the null-key entry is removed.
            if (key != null && (rule == null || !rule.getExcludedHeaders().contains(key))) {
                continue;
            }

            iter.remove();
            logger.log('d', "Excluded header %s from request", key);
        }
    }

    @NonNull
    public final String maskValue(@NonNull String value) {
        // Gives the same number of asterisks as the value has characters: "secret" becomes
        // "******".
        RepeatedCharSequence mask = new RepeatedCharSequence(value.length(), '*');
        return TextUtils.substring(mask, 0, mask.length);
    }

    public final void maskHeaderValues(HttpMessage headers, MaskingRule rule) {
        // rule is dereferenced here, so it must not be null. process calls this only inside the
        // loop, after skipping null rules.
        if (headers == null || CollectionUtils.isEmpty(headers.getHeaders()) || CollectionUtils.isEmpty(rule.getMaskedHeaders())) {
            return;
        }

        Map<String, List<String>> data = headers.getHeaders();
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }

            if (!rule.getMaskedHeaders().contains(entry.getKey()) || CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // Each value is replaced by zeros of the same length: "abc123" becomes "000000".
            List<String> masked = CollectionUtils.map(entry.getValue(), PayloadProcessor::maskWithZeros);
            // The key is already present, so put only replaces the value and the entry-set loop
            // can go on.
            data.put(entry.getKey(), masked);
            logger.log('d', "Masked header %s from request", entry.getKey());
        }
    }

    @NonNull
    public static String maskWithZeros(@NonNull String value) {
        // Same as maskValue, but fills with '0' instead of '*'.
        RepeatedCharSequence mask = new RepeatedCharSequence(value.length(), '0');
        return TextUtils.substring(mask, 0, mask.length);
    }
}
