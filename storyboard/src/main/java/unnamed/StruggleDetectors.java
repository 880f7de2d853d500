/*
 * Detects user struggle patterns such as repeated taps on the same spot or repeated tilts from a
 * stream of user action events. The constructor creates one event queue for each trigger type of
 * each enabled anomaly type, then groups detectors by that trigger type, and each queue is handed
 * to the detectors built on it, so they see the samples addEvent adds. initEventQueues has to run
 * before any detector is built, because the detectors capture their queue when created. detect
 * queues an event under its type, clears the Touch queue when a screen-level event arrives, and
 * then asks each detector registered for that type whether it has triggered.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;

import unnamed.InputEventType.EventType;
import unnamed.SequenceEvent.AnomalyType;

/**
 * User Struggle Tracking
 */
public class StruggleDetectors {

    public static final Logger logger = LoggerFactory.getLogger(StruggleDetectors.class);

    public final Map<EventType, Deque<BaseDetector.PointerSample>> eventQueues = new HashMap<>();
    public final Map<EventType, Collection<Detector>> detectors;
    /**
     * Maps screen-level event types to Touch, whose queue addEvent clears when one of them
     * arrives.
     */
    public static final Map touchParents = buildTouchParentMap();


    public StruggleDetectors(Map<AnomalyType, DetectorConfig> profileConfig) {
        initEventQueues(profileConfig);
        // Detectors for a trigger are kept in a LinkedHashSet, so they run in AnomalyType.values()
        // order.
        this.detectors = new HashMap<>();

        final Map<AnomalyType, EventType> characterization = buildStruggleTriggerMap();
        for (AnomalyType type : AnomalyType.values()) {
            DetectorConfig config = profileConfig.get(type);
            if (config == null || !config.enabled) {
                continue;
            }
            EventType trigger = characterization.get(type);
            Collection<Detector> detector = detectors.get(trigger);
            if (detector == null) {
                detector = new LinkedHashSet<>();
                detectors.put(trigger, detector);
            }
            detector.add(createDetector(profileConfig, type));
        }
    }

    /**
     * Build a map with the event type to each supported anomaly type
     *
     * @return Map with the association of eventType and anomalyType
     */
    public static Map<AnomalyType, EventType> buildStruggleTriggerMap() {
        HashMap<AnomalyType, EventType> buildHashMap = new HashMap<>();
        buildHashMap.put(AnomalyType.RAGE_CLICK, EventType.Touch);
        buildHashMap.put(AnomalyType.DEAD_CLICK, EventType.Touch);
        buildHashMap.put(AnomalyType.ZOOM, EventType.Touch);
        buildHashMap.put(AnomalyType.TOO_MANY_TILTS, EventType.Tilt);
        buildHashMap.put(AnomalyType.BLANK_PAGE, EventType.Activity);

        return buildHashMap;
    }

    public static Map buildTouchParentMap() {
        HashMap<EventType, EventType> map = new HashMap<>();
        map.put(EventType.Activity, EventType.Touch);
        map.put(EventType.Fragment, EventType.Touch);
        map.put(EventType.StartScreenName, EventType.Touch);
        map.put(EventType.Dialog, EventType.Touch);
        return map;
    }

    /**
     * Returns null, after logging, for an anomaly type with no case here.
     */
    public final Detector createDetector(final Map<AnomalyType, DetectorConfig> profileConfig, final AnomalyType type) {
        switch (type) {
            case ZOOM:
                return new ZoomDetector(this);
            case DEAD_CLICK:
                return new DeadClickDetector(this);
            case BLANK_PAGE:
                return new BlankPageDetector(this);
            case RAGE_CLICK:
                return createRageClickDetector(profileConfig);
            case TOO_MANY_TILTS:
                return createTooManyTiltsDetector(profileConfig);
            default:
                logger.log('e', "StruggleType not cover %s", type.name());
                return null;
        }
    }

    /**
     * Builds a detector over the shared Touch queue that uses the window and minimum count from
     * the RAGE_CLICK config; the config is also read later for its tolerance.
     */
    public final Detector createRageClickDetector(final Map<AnomalyType, DetectorConfig> profileConfig) {
        DetectorConfig rageClick = profileConfig.get(AnomalyType.RAGE_CLICK);

        if (rageClick == null) {
            throw new NullPointerException("RageClick config is null");
        }
        return new BaseDetector(eventQueues.get(EventType.Touch), rageClick.windowMs, rageClick.minCount) {
            @Override
            public void onTriggered(UserActionEvent event) {
                SequenceEvent seq = new SequenceEvent(AnomalyType.RAGE_CLICK, isSequenceStarted(), getSequenceCounter());
                event.setPageInfo(seq); //add the sequential event to the click
            }

            @Override
            public boolean isMatch() {

                final Deque<PointerSample> pointerQueue = getPointerQueue();


                // The reference area is the bounds of the last queued sample.
                final Rect firstRect = pointerQueue.getLast().getBounds();
                double tolerance = rageClick.tolerancePercent * 0.01;
                // Grows the rectangle on each side by tolerancePercent of its size: a 100x40
                // rectangle at 10 percent is inset by -10 and -4, giving 120x48.
                firstRect.inset((int) (firstRect.width() * tolerance) * -1, (int) (firstRect.height() * tolerance) * -1);
                //grow the bounds rectangle by the tolerance

                for (PointerSample state : pointerQueue) {
                    // Any sample outside the grown area breaks the match.
                    if (!firstRect.contains(state.getBounds())) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public boolean isTriggered(UserActionEvent event) {
                // Only taps and long presses on non-null views that are not WebViews can count
                // toward a rage click.
                if (!isSupportedView(event.getTargetView()) || !isTapOrLongPress(event.getActionTypeValue())) {
                    return false;
                }
                return super.isTriggered(event);
            }

            @Override
            public void reset() {
                super.reset();


                final Deque<PointerSample> pointerQueue = getPointerQueue();
                Iterator<PointerSample> iterator;
                PointerSample state;
                if (!pointerQueue.isEmpty()) {
                    iterator = pointerQueue.iterator();
                    while (iterator.hasNext()) {
                        state = iterator.next();
                        // Samples whose view is gone or not visible are removed from the shared
                        // queue, so they no longer count toward later matches.
                        if (state.getView() == null || state.getView().getVisibility() != View.VISIBLE) {
                            //drop events whose view is missing or not visible
                            logger.log('d', "removeInvalidEvents - view not visible ");
                            iterator.remove();
                        }
                    }
                }

            }

            private boolean isTapOrLongPress(GestureType type) {
                return (GestureType.Tap == type || GestureType.LongPress == type);
            }


            //WebViews are not supported
            public final boolean isSupportedView(View view) {
                return view != null && !(view instanceof WebView);
            }

            @Override
            public String toString() {
                return "rageClick" + super.toString();
            }
        };
    }

    public Collection<Detector> getDetectors(EventType eventType) {
        // Returns null, not an empty collection, when no detector is registered for the type.
        return (detectors.containsKey(eventType)) ? detectors.get(eventType) : null;
    }

    /**
     * Add eventData to the event queue
     *
     * @param userAction the user action to queue
     * @param eventType  the trigger type of the event
     */
    public void addEvent(UserActionEvent userAction, EventType eventType) {
        EventType parent;
        final Deque<BaseDetector.PointerSample> queue = eventQueues.get(eventType);

        // A queue exists only for the trigger type of an enabled anomaly type; other events are
        // not stored.
        if (queue != null) {
            BaseDetector.PointerSample state = new BaseDetector.PointerSample(userAction);
            queue.add(state);
            logger.log('d', "event added %s for trigger %s", state, eventType);
        }
        // A screen-level event resets the queue of the event type it maps to
        parent = (EventType) StruggleDetectors.touchParents.get(eventType);

        // For example, with RAGE_CLICK enabled, an Activity event empties the Touch queue, so taps
        // from an earlier screen never combine with later ones.
        if (parent != null) {
            Collection<BaseDetector.PointerSample> collection = eventQueues.get(parent);
            if (collection != null)
                collection.clear();
        }
    }


    /**
     * Queues the event under its trigger, then each detector of that trigger that finds a struggle
     * attaches it to the event (a later one replaces an earlier one's).
     */
    public void detect(UserActionEvent userAction, EventType eventType) {
        addEvent(userAction, eventType);
        Collection<Detector> candidates = getDetectors(eventType);
        if (candidates != null) {
            for (Detector detector : candidates) {
                if (detector.isTriggered(userAction)) {
                    detector.onTriggered(userAction);
                }
            }
        }
    }

    public final Detector createTooManyTiltsDetector(final Map<AnomalyType, DetectorConfig> profileConfig) {
        DetectorConfig tooManyTilts = profileConfig.get(AnomalyType.TOO_MANY_TILTS);
        if (tooManyTilts == null) {
            throw new NullPointerException("Too Many Tilt configuration is null");
        }
        // Builds a detector over the Tilt queue that uses the window and minimum count from the
        // TOO_MANY_TILTS config.
        return new BaseDetector(eventQueues.get(EventType.Tilt), tooManyTilts.windowMs, tooManyTilts.minCount) {
            @Override
            public void onTriggered(UserActionEvent event) {
                logger.log('d', "Tilt action %s", AnomalyType.TOO_MANY_TILTS);
                SequenceEvent seq = new SequenceEvent(AnomalyType.TOO_MANY_TILTS, isSequenceStarted(), getSequenceCounter());
                event.setPageInfo(seq);
            }

            @Override
            public boolean isMatch() {
                // Every queue of tilts matches, so triggering depends only on the checks in
                // BaseDetector.
                boolean isMatch = true;

                return isMatch;
            }

            @Override
            public String toString() {
                return "tooManyTilts" + StruggleDetectors.class.getSimpleName();
            }
        };
    }

    public final void initEventQueues(Map<AnomalyType, DetectorConfig> profileConfig) {
        // Clearing first means a second call keeps only the queues of the given config.
        eventQueues.clear();
        final Map<AnomalyType, EventType> characterization = buildStruggleTriggerMap();

        for (AnomalyType type : AnomalyType.values()) {
            DetectorConfig config = profileConfig.get(type);
            if (config == null || !config.enabled) {
                continue;
            }
            EventType trigger = characterization.get(type);
            // An enabled anomaly type with no trigger mapping fails here, before any detector is
            // built.
            if (trigger == null) {
                throw new NullPointerException(String.format("No trigger method for type %s", type));
            }
            // Anomaly types that share a trigger share a single queue.
            if (!eventQueues.containsKey(trigger)) {
                eventQueues.put(trigger, new LinkedList<BaseDetector.PointerSample>());
            }
        }
    }


    /**
     * isTriggered decides whether the given event completes a struggle pattern, and onTriggered
     * then records that pattern on the event.
     */
    public interface Detector {
        boolean isTriggered(UserActionEvent event);

        void onTriggered(UserActionEvent event);
    }


}
