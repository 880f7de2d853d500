/*
 * Buffers user action events in two deques, native and hybrid, and when drained pairs each hybrid
 * gesture with the native event nearest in time. The lowest bit of the scroll position decides
 * which deque an event joins. addEvent fills the deques and refreshes the session for qualifying
 * events. drainEvents moves events into a caller's list, copying time, action, keys and frame
 * state from the matched native event onto the hybrid one, then sorts everything by time. Session
 * state is an activity timestamp plus an atomic flag, checked by checkSessionExpiry against the
 * inactivity minutes that onConfig loads from remote settings; hardReset drains and then discards
 * what could not be synced.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventSynchronizer implements DiscardHandler, ActivityLifecycleListener, SessionTracker {

    public static final Logger log = LoggerFactory.getLogger(EventSynchronizer.class);
    /**
     * Event categories that count as session activity; filled in the static block below.
     */
    public static final Collection<EventType> trackedTypes;
    /**
     * Actions that never start or refresh a session, even when their category is tracked.
     */
    public static final Set<GestureType> excludedActions;
    /**
     * Orders events by ascending time and is used for every sort here; Collections.sort is stable,
     * so events with equal times keep their previous relative order.
     */
    public static final Comparator<UserActionEvent> eventTimeComparator = (u1, u2) -> {

        assert u1 != null;
        assert u2 != null;

        return Long.compare(u1.getTime(), u2.getTime());

    };
    public final List<UserActionEvent> matches = new ArrayList<>(); // list used for finding best match for hybrid event from native events.
    /**
     * Fallback used when the inactivity setting is missing or not positive.
     */
    public static int defaultInactivityMins = 20;
    /**
     * Receives events whose scroll position has bit 1 clear; natives are consumed either by being
     * drained or by being matched to a hybrid event.
     */
    public final BlockingDeque<UserActionEvent> nativeEvents;
    /**
     * Receives events whose scroll position has bit 1 set; every mixed drain empties it, whether
     * or not its events found a native match.
     */
    public final BlockingDeque<UserActionEvent> hybridEvents;
    /**
     * Set by startSession and addEvent, cleared by checkSessionExpiry; a drain with only native
     * events hands them out only while it is true.
     */
    public final AtomicBoolean sessionActive;
    /**
     * When false, shouldStartSession accepts every event, so any added event keeps the session
     * alive.
     */
    public boolean sessionEnabled = true;
    /**
     * Refreshed on start, on qualifying adds and on expiry; isSessionExpired measures elapsed time
     * from it.
     */
    public long lastActivityTime = System.currentTimeMillis();
    public int inactivityMinutes = defaultInactivityMins;


    static {
        trackedTypes = new HashSet<>(Arrays.asList(EventType.clickMap, EventType.userEvent, EventType.domEvent, EventType.crashReport, EventType.deviceStats));
        excludedActions = new HashSet<>(Arrays.asList(GestureType.Background, GestureType.Tilt, GestureType.PageUnload, GestureType.Activity, GestureType.Back, GestureType.Alert, GestureType.UnHandledException));
    }

    public EventSynchronizer() {
        nativeEvents = new LinkedBlockingDeque<>();
        hybridEvents = new LinkedBlockingDeque<>();
        sessionActive = new AtomicBoolean(false);
    }

    /**
     * Frame state payload size plus a fixed 1400, so an event without frame state counts as 1400
     * and one with a 600-byte payload counts as 2000.
     */
    public static int estimateEventSize(UserActionEvent event) {
        int estimate = 0;
        BinaryPayload payload = event.getFrameState();
        if (payload != null) {
            estimate = payload.getSize();
        }
        return estimate + 1400;
    }

    /** A started session is active, and its inactivity time counts from now. */
    @Override
    public void startSession() {
        lastActivityTime = System.currentTimeMillis();
        sessionActive.set(true);
    }

    @Override
    public int checkSessionExpiry() {
        // On expiry the timer restarts and the flag clears, so an immediate second call returns 0
        // until a full inactivity period passes again.
        if (isSessionExpired()) {
            log.log('w', "Restarting session after %d minutes of inactivity", inactivityMinutes);
            // Queued native events are dropped only if the session was already inactive, meaning
            // no qualifying event arrived since the last expiry.
            if (!isSessionActive()) {
                nativeEvents.clear();
            }
            lastActivityTime = System.currentTimeMillis();
            sessionActive.set(false);
            return 1;
        }
        return 0;
    }

    @Override
    public int getEventsSize() {
        int size;

        // Sum of estimateEventSize over both deques; this is an estimate, not a serialized size.
        size = sumEventSizes(hybridEvents);
        size += sumEventSizes(nativeEvents);

        return size;
    }

    public int sumEventSizes(BlockingDeque<UserActionEvent> events) {
        int size = 0;
        for (UserActionEvent e : events) {
            size += estimateEventSize(e);
        }
        return size;
    }

    /**
     * Copies the native source's time, action, keys and cancel mark onto the hybrid target; a
     * cancel mark already on the target is never cleared here.
     */
    public final void copyEventFields(UserActionEvent source, UserActionEvent target, boolean ignoreFrameState) {
        target.setTime(source.getTime());
        target.setActionType(source.getActionTypeValue());
        target.setSourceKey(source.getSourceKey());
        target.setTargetKey(source.getTargetKey());

        // This runs after setActionType, so the rebuilt key picks up the native action just
        // copied.
        if (target.getInteractionTarget() instanceof InteractionKey) {
            // update the key to use the action code of the native event
            target.setInteractionTarget(InteractionKey.toBuilder((InteractionKey) target.getInteractionTarget())
                    .setActionType(target.getActionTypeValue())
                    .withEvent(target)
                    .withTarget(target)
                    .build());
        }
        if (source.wasCancelled()) {
            target.markCancelled();
        }

        // The frame state moves over only when allowed and present, and only then is the target
        // marked completed.
        if (!ignoreFrameState && source.getFrameState() != null) {
            target.setFrameState(source.getFrameState());
            target.markCompleted();
        }
    }

    @Override
    public void onConfig(RemoteConfig2 settings) {
        // The timeout is read first; a non-Boolean sessionActivationEnabled makes the cast throw
        // ClassCastException, which RemoteConfig.notifyListeners reports as a loading error.
        inactivityMinutes = readInactivityTimeout(settings);
        sessionEnabled = (Boolean) settings.get("sessionActivationEnabled", Boolean.TRUE);
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    public final boolean isSameType(GestureType type1, GestureType type2) {
        // Order-sensitive: a hybrid Tap matches a native LongPress, but a hybrid LongPress does
        // not match a native Tap.
        return type1 == type2 || type1 == GestureType.Tap && type2 == GestureType.LongPress;
    }

    public final int readInactivityTimeout(RemoteConfig2 settings) {
        // A missing key gives the default; zero or negative values also fall back, so with the
        // default unchanged a setting of 0 becomes 20.
        int value = (Integer) settings.get("sessionInactivityTimeInMins", defaultInactivityMins);

        if (value <= 0) {
            log.log('d', "invalid value %d returning default value %d", value, defaultInactivityMins);
            value = defaultInactivityMins;
        }

        return value;
    }

    /**
     * After sorting, each SetText event except one at the very start is pulled out. If it falls
     * within 500 ms after the nearest earlier navigation event, its time is moved to 10 ms before
     * that event. All pulled events are then re-added and the list re-sorted. Example: a tap at
     * 1000 and a SetText at 1300 give the SetText time 990, so it now sorts before the tap.
     */
    public final void sortAndMergeTextEvents(List<UserActionEvent> events) {
        Collections.sort(events, eventTimeComparator);
        ListIterator<UserActionEvent> eventIterator = events.listIterator();
        Set<UserActionEvent> textEvents = null;
        while (eventIterator.hasNext()) {
            UserActionEvent next = eventIterator.next();
            if (GestureType.SetText == next.getActionTypeValue() && eventIterator.hasPrevious()) {
                if (textEvents == null) {
                    textEvents = new HashSet<>();
                }
                eventIterator.remove();
                textEvents.add(next);
                // Walks back toward the start; the cursor stays wherever the walk stopped, so the
                // outer loop re-reads those earlier events, none of which are SetText any longer.
                while (eventIterator.hasPrevious()) {
                    UserActionEvent previous = eventIterator.previous();
                    long previousTime = previous.getTime();
                    if (isNavigation(previous) && next.getTime() <= previousTime + 500) {
                        next.setTime(previous.getTime() - 10);
                        break;
                    }
                }
            }
        }
        // Re-sorting places each shifted text event just ahead of its navigation event.
        if (textEvents != null && !textEvents.isEmpty()) {
            events.addAll(textEvents);
            Collections.sort(events, eventTimeComparator);
        }
    }

    /**
     * Sessions disabled means every event counts; otherwise only tracked categories with a
     * non-excluded action start or refresh the session.
     */
    public final boolean shouldStartSession(UserActionEvent event) {
        return !sessionEnabled ||
                (trackedTypes.contains(event.getEventCategory()) &&
                        !excludedActions.contains(event.getActionTypeValue()));
    }

    /**
     * True when bits 2 and 4 of the scroll position are both set on a touch gesture; a mixed drain
     * leaves such native events queued unless they are zoom or scroll.
     */
    public final boolean isDeferrable(UserActionEvent event) {
        return ((event.getScrollPosition() & 6) == 6) &&
                GestureType.isTouchGesture(event.getActionTypeValue());
    }

    public int size() {
        return nativeEvents.size() + hybridEvents.size();
    }

    /**
     * Touch gestures and Back count as navigation when SetText events are reordered.
     */
    public final boolean isNavigation(UserActionEvent event) {
        GestureType type = event.getActionTypeValue();
        return GestureType.isTouchGesture(type) || GestureType.Back == type;
    }

    /**
     * A hybrid event with a negative delay matches nothing, and native events with a negative
     * delay are skipped. On equal distance, the earlier event in the deque wins.
     */
    public final UserActionEvent findMatchingNative(UserActionEvent event) {
        GestureType type = event.getActionTypeValue();
        if (event.getTime() < 0) {
            log.log('w', "No start time for hybrid event %s, can't look for matching native event", event);
            return null;
        }
        long startTime = event.getTime();
        // Compatible candidates collect in the shared matches list, which is cleared before
        // returning. Example: a hybrid at 1000 with natives at 900 and 1150 picks 900, since 100
        // is less than 150.
        for (UserActionEvent e : nativeEvents) {
            if (isSameType(type, e.getActionTypeValue())) {
                if (e.getTime() < 0) {
                    log.log('w', "No start time for native event %s, can't be used for matching to hybrid event", e);
                } else {
                    matches.add(e);
                }
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        UserActionEvent bestMatch = matches.get(0);
        for (int i = 1; i < matches.size(); i++) {
            UserActionEvent match = matches.get(i);
            if (Math.abs(startTime - match.getTime()) < Math.abs(startTime - bestMatch.getTime())) {
                bestMatch = match;
            }
        }
        matches.clear();
        return bestMatch;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public final boolean isEmpty() {
        return nativeEvents.isEmpty() && hybridEvents.isEmpty();
    }

    public final boolean hasOnlyNative() {
        return hybridEvents.isEmpty() && !nativeEvents.isEmpty();
    }

    public boolean isSessionExpired() {
        // Expired once at least inactivityMinutes have passed since the last activity; 20 minutes
        // is 1,200,000 ms.
        return System.currentTimeMillis() - getLastActivityTime() >= TimeUnit.MINUTES.toMillis(this.inactivityMinutes);
    }

    @Override
    public void addEvent(UserActionEvent event) {
        // Qualifying events refresh the activity time and set the flag; the event is then queued
        // by its scroll position bit regardless.
        if (shouldStartSession(event)) {
            lastActivityTime = System.currentTimeMillis();
            sessionActive.set(true);
        }
        (1 == (event.getScrollPosition() & 1) ? hybridEvents : nativeEvents).offer(event);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void drainEvents(List events) {

        // With nothing queued, the caller's list is left untouched.
        if (isEmpty()) return;
        // With no hybrid events, natives go out only while the session is active; otherwise they
        // stay queued, though the caller's list is still sorted and text-merged.
        if (hasOnlyNative()) {

            int collectionSize = nativeEvents.size();
            int nativeDrained = isSessionActive() ? nativeEvents.drainTo(events) : 0;

            sortAndMergeTextEvents(events);

            int size = events.size();
            if (size < nativeDrained) {
                log.log('w', "Drained %d events out of %d from native collection array", nativeDrained, collectionSize);
            }
            return;
        }

        // Mixed case: non-deferred natives, plus deferrable zoom or scroll, move out first. Hybrid
        // matching below can therefore pair only with the deferred natives left behind.
        for (UserActionEvent event : nativeEvents) {
            if (isDeferrable(event) && !isZoomOrScroll(event.getActionTypeValue())) continue;
            events.add(event);
        }

        if (events.size() > 0) nativeEvents.removeAll(events);

        for (UserActionEvent event : hybridEvents) {
            boolean ignoreFrameState = false;
            GestureType actionType = event.getActionTypeValue();
            // Tap, Swipe, LongPress, ZoomIn and ZoomOut must be matched to a native event;
            // Activity, SetText and NonNative pass through unchanged; every other hybrid action is
            // dropped.
            switch (actionType) {
                case Tap:
                case Swipe:
                case LongPress:
                case ZoomIn:
                case ZoomOut:
                    break;
                case Activity:
                case SetText:
                case NonNative:
                    events.add(event);
                    continue;
                default:
                    continue;
            }
            UserActionEvent nativeEvent = findMatchingNative(event);
            // An unmatched gesture is dropped, because the hybrid deque is cleared after this
            // loop.
            if (nativeEvent == null) {
                log.log('w', "Could not sync hybrid event %s with any currently available native event", event);
                continue;
            }
            // remove the native event to prevent using it more than once
            nativeEvents.remove(nativeEvent);
            // A window that has its own frame state keeps it; only the other fields come from the
            // native event.
            WindowInfo windowInfo = event.getWindowInfo();
            if (windowInfo != null && windowInfo.hasOwnFrameState()) {
                ignoreFrameState = true;
            }
            copyEventFields(nativeEvent, event, ignoreFrameState);
            events.add(event);
        }
        // No hybrid event survives a drain; the final sort interleaves hybrids and natives by
        // time.
        hybridEvents.clear();
        Collections.sort(events, eventTimeComparator);
    }

    public final boolean isZoomOrScroll(GestureType type) {
        return GestureType.ZoomIn == type || GestureType.ZoomOut == type || GestureType.Scroll == type;
    }

    @Override
    public boolean isSessionActive() {
        return sessionActive.get();
    }

    @Override
    public void hardReset(List events) {

        // Draining first lets matchable events still reach the caller. Whatever remains is
        // discarded, such as deferred natives or natives withheld while the session was inactive.
        drainEvents(events);
        if (!isEmpty()) {
            log.log('w', "synchronizer contains %d unsynced events which will be cleared due to hard reset request", size());
            nativeEvents.clear();
            hybridEvents.clear();
        }
    }
}
