/*
 * Collects the parts of an event on a mutable EventBuilder through fluent setters, then hands out
 * a JsonHolder whose getJson turns the builder's current fields into a JSON string on demand.
 * Setters convert their source objects to JSON when they are called, and several of them ignore
 * null or empty input so that an earlier value stays in place. The setters for texts, views and
 * masking properties empty the caller's collection after copying it. Because getJson reads the
 * builder and the holder's correlation fields each time it runs, what counts is their state at
 * that call, not the order of setter calls relative to build.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventFactory {
    public static final Logger LOG = LoggerFactory.getLogger(EventFactory.class);

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * getJson calls this with the builder's deviceId on every non-debug event, so the identifiers
     * object is always present on those events even when no id was set.
     */
    public static JSONObject buildIdentifiers(String str) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("deviceId", str);
        return jSONObject;
    }

    /**
     * Outside code gets builders only here, because the EventBuilder constructor is private.
     */
    public static EventBuilder newEventBuilder() {
        return new EventBuilder();
    }

    /**
     * A mutable builder. The JsonHolder from build reads its fields lazily, so setter calls made
     * after build still change what getJson returns.
     */
    public static class EventBuilder {
        public EventType eventType;
        public JSONObject extraInfo;
        public JSONObject device;
        public long timestamp;
        /**
         * setViews sets this on every call, but setTexts sets it only when its collection is
         * non-empty; getJson writes it only when true.
         */
        public boolean viewContentCollected;
        public JSONArray texts;
        public JSONObject payload;
        /**
         * getJson writes the first element as pluginType and adds the whole array only when it
         * holds more than one entry.
         */
        public JSONArray pluginTypes;
        public JSONArray views;
        public String category;
        public String deviceId;
        public JSONArray visibleComponents;
        public JSONObject metrics;
        public SequenceEvent sequence;
        public JSONObject userDefinedProperties;
        public String segment;
        /**
         * Only a true value reaches the JSON; false leaves the key out rather than writing false.
         */
        public boolean restricted;
        public JSONObject debugInfo;
        public JSONArray viewsMaskingProperties;

        private EventBuilder() {
        }

        // Setters for various fields with fluent interface
        public EventBuilder setTimestamp(long j) {
            this.timestamp = j;
            return this;
        }

        /**
         * A null provider clears any payload set earlier, unlike setSourceContext, which keeps the
         * previous extraInfo on null.
         */
        public EventBuilder setPayload(JsonProvider jsonProvider) {
            this.payload = jsonProvider != null ? jsonProvider.toJsonObject() : null;
            return this;
        }

        /**
         * A null context leaves the previous extraInfo in place, so it cannot be cleared through
         * this setter.
         */
        public EventBuilder setSourceContext(SourceContext sourceContext) {
            if (sourceContext != null) {
                this.extraInfo = sourceContext.toJsonObject();
            }
            return this;
        }

        /**
         * Like setPayload, a null argument clears metrics set earlier.
         */
        public EventBuilder setMetrics(MemoryJson memoryJson) {
            this.metrics = memoryJson != null ? memoryJson.toJsonObject() : null;
            return this;
        }

        public EventBuilder setSegment(String str) {
            this.segment = str;
            return this;
        }

        /**
         * Stores each element's selector form; a null or empty collection keeps the earlier array,
         * and unlike setTexts the caller's collection is left untouched.
         */
        public EventBuilder setVisibleComponents(Collection<ViewElementInfo> collection) {
            if (collection != null && !collection.isEmpty()) {
                JSONArray jSONArray = new JSONArray();
                for (ViewElementInfo viewElementInfo : collection) {
                    jSONArray.put(viewElementInfo.toSelectorJson());
                }
                this.visibleComponents = jSONArray;
            }
            return this;
        }

        /**
         * Copies each element's JSON, then clears the caller's collection in the finally block,
         * even when a conversion throws. The flag is recorded only for a non-empty collection. If
         * a conversion throws, texts keeps its old value, yet the collection is still emptied, the
         * flag is still set and the exception propagates to the caller.
         */
        public EventBuilder setTexts(Collection<ViewElementInfo> collection, boolean viewContentCollected) {
            if (!CollectionUtils.isEmpty(collection)) {
                try {
                    JSONArray jSONArray = new JSONArray();
                    for (ViewElementInfo viewElementInfo : collection) {
                        jSONArray.put(viewElementInfo.toJsonObject());
                    }
                    this.texts = jSONArray;
                } finally {
                    collection.clear();
                    this.viewContentCollected = viewContentCollected;
                }
            }
            return this;
        }

        /**
         * Uses each element's identity form and clears the list afterwards, also when a conversion
         * throws; an empty list keeps the earlier array.
         */
        public EventBuilder setMaskingProperties(List<ViewElementInfo> list) {
            if (!CollectionUtils.isEmpty(list)) {
                try {
                    JSONArray jSONArray = new JSONArray();
                    for (ViewElementInfo viewElementInfo : list) {
                        jSONArray.put(viewElementInfo.toIdentityJson());
                    }
                    this.viewsMaskingProperties = jSONArray;
                } finally {
                    list.clear();
                }
            }
            return this;
        }

        /**
         * Copies the entries into a new JSONObject; a null or empty map keeps any debugInfo set
         * earlier.
         */
        public EventBuilder setDebugInfo(Map map) {
            if (map != null && !map.isEmpty()) {
                this.debugInfo = new JSONObject(map);
            }
            return this;
        }

        public EventBuilder setEventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public EventBuilder setDevice(JSONObject jSONObject) {
            this.device = jSONObject;
            return this;
        }

        public EventBuilder setSequence(SequenceEvent sequenceEvent) {
            this.sequence = sequenceEvent;
            return this;
        }

        public EventBuilder setRestricted(boolean z) {
            this.restricted = z;
            return this;
        }

        /**
         * Same as the three-argument build with an empty second map.
         */
        public JsonHolder build(Map map, Collection collection) {
            return build(map, Collections.emptyMap(), collection);
        }

        /**
         * Nothing is serialized here. getJson builds a fresh string on every call from the builder's
         * current fields.
         */
        public JsonHolder build(final Map map, final Map map2, final Collection collection) {
            return new JsonHolder() {

                // Per-holder correlation state set after build. Zero and null mean unset, so an
                // int id of 0 is never written, and setting one form does not clear the other.
                public int correlationId = 0;
                public UUID correlationUuid = null;

                @Override
                public String getJson() {
                    try {
                        // A fresh EventJson is made from the three arguments captured at build, so
                        // repeated getJson calls do not accumulate keys.
                        EventJson eventJson = new EventJson(map, map2, collection);
                        eventJson.put("version", "7.2206.0");
                        // Debug events stop early: only the version, the payload under debug and
                        // timeStamp are added, and every other builder field is ignored.
                        if (eventType == EventType.debug) {
                            eventJson.put("debug", payload);
                            eventJson.put("timeStamp", timestamp);
                            return eventJson.toString();
                        }
                        if (sequence != null) {
                            eventJson.put("struggle", sequence.toJsonObject());
                        }
                        if (userDefinedProperties != null && userDefinedProperties.length() > 0) {
                            eventJson.put("userDefinedProperties", userDefinedProperties);
                        }
                        if (pluginTypes != null) {
                            // setPluginTypes never stores an empty array. An empty one set
                            // directly makes get(0) throw, and getJson then returns null.
                            eventJson.put("pluginType", pluginTypes.get(0));
                            // With a single plugin type only pluginType is written; with two or
                            // more, for example a and b, pluginType gets a and pluginTypes gets
                            // the whole array.
                            if (pluginTypes.length() > 1) {
                                eventJson.put("pluginTypes", pluginTypes);
                            }
                        }
                        eventJson.put("identifiers", buildIdentifiers(deviceId));
                        eventJson.put("device", device);

                        // The payload is written only when both the event type and the payload are
                        // set; otherwise neither key appears.
                        if (eventType != null && payload != null) {
                            // clickMap events share userEvent's key, so a clickMap payload P is
                            // written under EventType.userEvent.wireName, not under clickMap's own
                            // name.
                            String key = eventType == EventType.clickMap ? EventType.userEvent.wireName : eventType.wireName;
                            eventJson.put(key, payload);
                        }
                        // Metrics, like device above, is put without a null check, unlike the
                        // guarded optional fields that follow.
                        eventJson.put("metrics", metrics);
                        eventJson.put("timeStamp", timestamp);
                        if (extraInfo != null) {
                            eventJson.put("extraInfo", extraInfo);
                        }

                        if (visibleComponents != null) {
                            eventJson.put("visibleComponents", visibleComponents);
                        }
                        // Both correlation forms may appear if both setCorrelationId overloads were called.
                        if (correlationId != 0) {
                            eventJson.put("correlationId", correlationId);
                        }
                        if (correlationUuid != null) {
                            eventJson.put("correlationUUID", correlationUuid);
                        }
                        if (restricted) {
                            eventJson.put("restricted", restricted);
                        }
                        if (texts != null) {
                            eventJson.put("texts", texts);
                        }
                        if (viewsMaskingProperties != null) {
                            eventJson.put("viewsMaskingProperties", viewsMaskingProperties);
                        }
                        if (viewContentCollected) {
                            eventJson.put("isViewContentCollected", true);
                        }
                        // TextUtils.isEmpty is true for both null and the empty string, so neither
                        // produces a segment key.
                        if (!TextUtils.isEmpty(segment)) {
                            eventJson.put("segment", segment);
                        }
                        if (debugInfo != null) {
                            eventJson.put("debugInfo", debugInfo);
                        }
                        if (views != null) {
                            eventJson.put("views", views);
                        }
                        return eventJson.toString();
                    } catch (Throwable e) {
                        EventFactory.getLogger().log('e', "Json exception %s when build event json format", e.getMessage());
                        return null;
                    }
                }

                @Override
                public void setCorrelationId(UUID uuid) {
                    this.correlationUuid = uuid;
                }

                @Override
                public void setCorrelationId(int i) {
                    this.correlationId = i;
                }
            };
        }

        public EventBuilder setCategory(String str) {
            this.category = str;
            return this;
        }

        /**
         * Copies the strings in iteration order, so the first one becomes pluginType in getJson;
         * an empty collection keeps the earlier array.
         */
        public EventBuilder setPluginTypes(Collection<String> list) {
            if (!CollectionUtils.isEmpty(list)) {
                JSONArray jSONArray = new JSONArray();
                for (String str : list) {
                    jSONArray.put(str);
                }
                this.pluginTypes = jSONArray;
            }
            return this;
        }

        /**
         * Unlike setTexts, the flag is stored before the empty check, so it changes even for an
         * empty collection. The caller's collection is cleared after copying, also when a
         * conversion throws.
         */
        public EventBuilder setViews(Collection<ViewElementInfo> collection, boolean viewContentCollected) {
            this.viewContentCollected = viewContentCollected;
            if (!CollectionUtils.isEmpty(collection)) {
                try {
                    JSONArray jSONArray = new JSONArray();
                    for (ViewElementInfo viewElementInfo : collection) {
                        jSONArray.put(viewElementInfo.toJsonObject());
                    }
                    this.views = jSONArray;
                } finally {
                    collection.clear();
                }
            }
            return this;
        }

        public EventBuilder setUserDefinedProperties(JSONObject jSONObject) {
            this.userDefinedProperties = jSONObject;
            return this;
        }

        public EventBuilder setDeviceId(String str) {
            this.deviceId = str;
            return this;
        }
    }
}
