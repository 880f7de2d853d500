/*
 * Keeps custom event definitions built from remote configuration and fires them when matching text
 * appears on screen. onConfig turns each valid "custom_events" entry into an EventRecord and
 * stores it in a map from content type to a set of records. onScreen reads that map, collects the
 * visible text under the event's anchor view, and either sends a custom event to the sink or marks
 * a form validation struggle. onStop runs clearEvents, which resets each record's completion, so
 * "once" records can fire again in a later session. The map field is replaced as a whole on each
 * non-empty configuration.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

public class EventRepository implements ActivityLifecycleListener, EventListener{

    /**
     * The only content type; createEventMap seeds one set per entry here, and clearEvents walks
     * the same entries.
     */
    public static final Collection<String> CONTENT_TYPES = Collections.singletonList("content");
    /**
     * Accepted fireRate values; "once" is also the default when an entry gives none.
     */
    public static final Collection<String> FIRE_RATES = new HashSet<>(Arrays.asList("once", "multiple"));
    /**
     * A HashSet, so when a trigger holds both keys, the one onConfig picks depends on this set's
     * iteration order rather than on any stated priority.
     */
    public static final Collection<String> RULE_NAMES = new HashSet<>(Arrays.asList("contains", "startsWith"));
    public static final Logger logger = LoggerFactory.getLogger(EventRepository.class);
    public final EventRouter sink;
    /**
     * Maps rule names to the ruleId kept on each record; onScreen checks only for the "startsWith"
     * code and treats any other code as "contains".
     */
    public static Map<String, Integer> ruleOperatorCodes = new HashMap<>();
    /**
     * Its keys are the only accepted labelAs values; onScreen sends a custom event for the "event"
     * code and records a struggle for any other code.
     */
    public static Map<String, Integer> labelTypeCodes = new HashMap<>();
    /**
     * Starts with an empty set for "content", so onScreen works before any configuration arrives.
     */
    public Map<String, Collection<EventRecord>> eventsByType = createEventMap();

    static {
        ruleOperatorCodes.put("contains", 1);
        ruleOperatorCodes.put("startsWith", 2);
        labelTypeCodes.put("formValidationStruggle", 1);
        labelTypeCodes.put("event", 2);
    }

    public static Map<String, Collection<EventRecord>> createEventMap() {
        // Each value is a CopyOnWriteArraySet, so onScreen and clearEvents iterate a snapshot
        // while onConfig adds records.
        ConcurrentMap<String, Collection<EventRecord>> type2Collection = new ConcurrentHashMap<>(CONTENT_TYPES.size());
        for (String type : CONTENT_TYPES) {
            type2Collection.put(type, new CopyOnWriteArraySet<EventRecord>());
        }
        return type2Collection;
    }

    public EventRepository(EventRouter eventListener) {
        sink = eventListener;
    }

    /**
     * Records are kept; only their completed flag is cleared.
     */
    public void clearEvents() {
        logger.log('d', "Event Repository onAgentStopped");
        if (eventsByType != null) {
            for (String eventType : CONTENT_TYPES) {
                Collection<EventRecord> eventRecords = eventsByType.get(eventType);
                if (null != eventRecords) {
                    for (EventRecord eventRecord : eventRecords) {
                        logger.log('d', "Setting event %s as not completed following clearEvents call", eventRecord);
                        eventRecord.markIncomplete();
                    }
                }
            }
        }
    }

    @Override
    public void onQueueDepleted() {
    }

    public final boolean isContentType(String s) {
        return s != null && CONTENT_TYPES.contains(s);
    }

    @Override
    public void onStop() {
        clearEvents();
    }

    @Override
    public Collection<String> getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    public final boolean isFireRate(final String fireRate) {
        return fireRate != null && FIRE_RATES.contains(fireRate);
    }

    /**
     * Rebuilds the events from the "custom_events" configuration. An empty list keeps the current events.
     */
    @Override
    public void onConfig(RemoteConfig2 remoteConfig2) {
        Collection<RemoteConfig2> customEvents = remoteConfig2.getList("custom_events");
        // Returns before the map is replaced, so an empty list leaves earlier records and their
        // completion state in place.
        if(customEvents.isEmpty())return;


        // The new map is installed before parsing, so records from the previous configuration are
        // dropped, and an entry that fails any check below is simply absent.
        eventsByType = createEventMap();
        //clear events because we'll get the full updated list every time
        for (RemoteConfig2 eventData : customEvents) {
            //trying to parse the values of the event
            String eventName = (String) eventData.get("name");
            // TextUtils.isEmpty is true for both null and "", so either one skips the entry.
            if (TextUtils.isEmpty(eventName)) {
                logger.log('s', "Invalid event with no name, discarding");
                continue;
            }
            final String contentType = (String) eventData.get("type");
            if (!isContentType(contentType)) {
                logger.log('s', "Event type %s is illegal. origin from configuration %s", contentType, eventData);
                continue;
            }
            // The two-argument get is given "once" to fall back on when the entry has no fireRate.
            final String fireRate = (String) eventData.get("fireRate", "once");
            if (!isFireRate(fireRate)) {
                logger.log('s', "Fire rate type %s is illegal. origin from configuration %s", fireRate, eventData);
                continue;
            }

            // event label and trigger rules
            String label = (String) eventData.get("labelAs");

            // A missing labelAs is null, and containsKey(null) on this HashMap is false, so such
            // an entry is skipped as well.
            if (!labelTypeCodes.containsKey(label)) {
                logger.log('s',"labelAs type %s is illegal. origin from configuration %s", label, eventData);
                continue;
            }
            Collection<RemoteConfig2> triggerRuleList = eventData.getList("triggerRules");
            if (triggerRuleList.isEmpty()) {
                logger.log('s', "Event %s is illegal as it has no trigger rules", triggerRuleList);
                continue;
            }

            // Only the last rule counts: for [{contains:"a"}, {startsWith:"b"}] the record matches
            // texts starting with "b".
            RemoteConfig2 trigger = ByteUtils.lastOrNull(triggerRuleList);
            if(trigger ==null) {
                logger.log('s', "event %s has to have at least 1 trigger rule", eventData);
                continue;
            }

            String option=null;
            // Picks the first rule key present in the trigger; option stays null when the trigger
            // has neither key.
            for(String rule: RULE_NAMES){
                if(trigger.hasKey(rule)){
                    option = rule;
                    break;
                }
            }

            String triggerRuleValue =null;

            if(option != null)
                triggerRuleValue = (String) trigger.get(option);

            // Covers an unknown rule (option null) as well as an empty value.
            if(TextUtils.isEmpty(triggerRuleValue)){
                logger.log('s',"Trigger %s is invalid due to unsupported rule or value",trigger);
                continue;
            }


            //add incoming event to existing collection
            Collection events = eventsByType.get(contentType);
            // Not expected here, since createEventMap seeded every type that isContentType
            // accepts.
            if (null == events) {
                logger.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", contentType);
                continue;
            }

            // Stores codes rather than names; the rule lookup is non-null because option comes
            // from RULE_NAMES and both names are mapped.
            EventRecord eventRecord = new EventRecord(eventName, fireRate, ruleOperatorCodes.get(option), triggerRuleValue ,labelTypeCodes.get(label) );


            logger.log('d', "Successfully parsed and created event %s", eventRecord);
            events.add(eventRecord);
        }
    }

    /**
     * Fires each record whose rule matches a text shown under the event's anchor view (its screen):
     * an "event" record sends a custom event under its name to the sink, a "formValidationStruggle"
     * record gives the event that struggle. A "once" record then stays completed until a stop.
     * Without records, the views are not walked.
     */
    public void onScreen(UserActionEvent event) {
        // Never null, because every map from createEventMap holds a "content" set.
        Collection<EventRecord> records = eventsByType.get("content");
        if (records.isEmpty()) {
            return;
        }
        Platform.ViewCollector shown = Platform.builder().filter(view -> view instanceof TextView && ViewUtils.isShownOnScreen(view));
        new ViewTraversal().traverse(event.getAnchorView(), shown);
        // String.valueOf turns a null text into "null", so the matchers below never see null.
        List<String> texts = shown.getViews().stream().map(view -> String.valueOf(((TextView) view).getText())).collect(Collectors.toList());
        for (EventRecord record : records) {
            // For a ruleId of 1 ("contains"), "Pay now" matches the value "now"; for 2
            // ("startsWith") it would match only "Pay".
            boolean startsWith = ruleOperatorCodes.get("startsWith").equals(record.ruleId);
            if (record.completed || texts.stream().noneMatch(text -> startsWith ? text.startsWith(record.ruleValue) : text.contains(record.ruleValue))) {
                continue;
            }
            // A "multiple" record leaves completed false, so it fires on every screen where it
            // matches.
            record.completed = "once".equals(record.fireRate);
            if (record.labelId == labelTypeCodes.get("event")) {
                sink.onEvent(EventRouter.EventType.Custom, new EventData(record.name, new HashMap<>()));
            } else {
                // Each matching struggle record sets the same page info again, so two matches give
                // one outcome.
                event.setPageInfo(new SequenceEvent(SequenceEvent.AnomalyType.FORM_VALIDATION_ERROR, true, 1));
            }
        }
    }

    @Override
    public void onEvent(ServiceLocator sl){

    }
}
