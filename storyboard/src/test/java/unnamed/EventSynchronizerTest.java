/*
 * Drives EventSynchronizer with UserActionEvents built by action(), then drains them into a list
 * to check order, timing and tap pairing. Events go in through addEvent and come out through
 * drainEvents, while hardReset empties everything. The tests also read and set package-visible
 * state directly: nativeEvents holds the native taps still held back, and lastActivityTime is
 * back-dated to force an expiry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventSynchronizerTest {

    /**
     * An action at the given time, touching (time, 0); scroll bit 1 marks a hybrid (WebView) action,
     * bits 2|4 a deferrable native one.
     */
    private static UserActionEvent action(GestureType type, long time, int scrollBits) {
        // The time is also used as the touch point's first coordinate, so actions at different
        // times get distinct points.
        UserActionEvent action = new UserActionEvent("s-1", new TouchPoint(time, 0), null, type, null);
        action.setTime(time);
        action.setScrollPosition(scrollBits);
        return action;
    }

    /**
     * A user's tap starts the session; a hybrid tap takes the time and frame of the nearest held-back
     * native tap, which is then dropped, while other native actions pass through in time order.
     */
    @Test
    public void pairsHybridTapWithNearestNativeTap() {
        EventSynchronizer synchronizer = new EventSynchronizer();
        // Scroll bits 6 (2|4) mark both early and near as deferrable native taps that are held
        // back; the scroll with bits 0 is not held.
        UserActionEvent early = action(GestureType.Tap, 1000, 6);
        UserActionEvent near = action(GestureType.Tap, 5000, 6);
        BinaryPayload frame = new BinaryPayload(new byte[10], 10);
        near.setFrameState(frame);
        UserActionEvent scroll = action(GestureType.Scroll, 3000, 0);
        // The hybrid tap at 4800 is 200 ms from near (5000) and 3800 ms from early (1000), so near
        // is the tap it pairs with.
        UserActionEvent hybrid = action(GestureType.Tap, 4800, 1);
        hybrid.setInteractionTarget(new InteractionKey(GestureType.Tap, 4800, new TouchPoint(1, 2)));

        assertFalse(synchronizer.isSessionActive());
        for (UserActionEvent action : Arrays.asList(early, near, scroll, hybrid)) {
            synchronizer.addEvent(action);
        }
        assertTrue(synchronizer.isSessionActive());

        List<UserActionEvent> drained = new ArrayList<>();
        synchronizer.drainEvents(drained);

        // near is consumed by the pairing and never drained; scroll (3000) comes out before
        // hybrid, whose time is now 5000.
        assertEquals(Arrays.asList(scroll, hybrid), drained);
        assertEquals(5000, hybrid.getTime());
        assertSame(frame, hybrid.getFrameState());
        InteractionKey key = (InteractionKey) hybrid.getInteractionTarget();
        assertEquals(5000, key.time);
        // The pairing also rewrites the interaction key, giving it near's time and near's source
        // key as its point.
        assertSame(near.getSourceKey(), key.point);
        assertEquals(Arrays.asList(early), new ArrayList<>(synchronizer.nativeEvents));
        assertEquals(1400, synchronizer.getEventsSize());
    }

    /** A hybrid tap without a time pairs with no native tap, which stays held back. */
    @Test
    public void untimedHybridTapTakesNoNativeTap() {
        EventSynchronizer synchronizer = new EventSynchronizer();
        UserActionEvent held = action(GestureType.Tap, 1000, 6);
        synchronizer.addEvent(held);
        // Time -1 with bit 1 makes an untimed hybrid tap.
        synchronizer.addEvent(action(GestureType.Tap, -1, 1));

        List<UserActionEvent> drained = new ArrayList<>();
        synchronizer.drainEvents(drained);

        assertTrue(drained.isEmpty());
        // Neither action is drained; the native tap stays held in nativeEvents.
        assertEquals(Arrays.asList(held), new ArrayList<>(synchronizer.nativeEvents));
    }

    /**
     * After the inactivity timeout the session expires once; native actions of an inactive session
     * stay held until a hard reset discards them, and actions the user did not make do not start one.
     */
    @Test
    public void expiresInactiveSessionAndDiscardsItsActions() {
        EventSynchronizer synchronizer = new EventSynchronizer();
        synchronizer.addEvent(action(GestureType.Tap, 100, 0));
        // Back-dating the last activity by 20 minutes puts it past the inactivity timeout.
        synchronizer.lastActivityTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(20);

        // The first check reports one expiry and the second reports none, so an expired session is
        // counted only once.
        assertEquals(1, synchronizer.checkSessionExpiry());
        assertFalse(synchronizer.isSessionActive());
        assertEquals(0, synchronizer.checkSessionExpiry());

        UserActionEvent background = action(GestureType.Background, 200, 0);
        // A Background action is not one the user made, so the session stays inactive and nothing
        // is drained.
        synchronizer.addEvent(background);
        assertFalse(synchronizer.isSessionActive());
        List<UserActionEvent> drained = new ArrayList<>();
        synchronizer.drainEvents(drained);
        assertTrue(drained.isEmpty());

        // hardReset discards the held actions without adding them to the list.
        synchronizer.hardReset(drained);
        assertTrue(drained.isEmpty());
        assertTrue(synchronizer.isEmpty());
    }

    /**
     * Actions come out in time order, one without a time (-1) first; text entered within 500 ms
     * after a tap is moved to just before that tap.
     */
    @Test
    public void ordersByTimeAndMovesTextBeforeItsTap() {
        // A fixed time in milliseconds keeps the offsets below exact.
        long now = 1767800000000L;
        EventSynchronizer synchronizer = new EventSynchronizer();
        UserActionEvent tap = action(GestureType.Tap, now, 0);
        // The text comes 300 ms after the tap, inside the 500 ms window, so it moves to 10 ms
        // before the tap. late is 2000 ms after it and keeps its time.
        UserActionEvent text = action(GestureType.SetText, now + 300, 0);
        UserActionEvent late = action(GestureType.SetText, now + 2000, 0);
        // An untimed action (-1) sorts ahead of every timed one.
        UserActionEvent untimed = action(GestureType.Tap, -1, 0);
        for (UserActionEvent action : Arrays.asList(text, tap, late, untimed)) {
            synchronizer.addEvent(action);
        }

        List<UserActionEvent> drained = new ArrayList<>();
        synchronizer.drainEvents(drained);

        assertEquals(Arrays.asList(untimed, text, tap, late), drained);
        assertEquals(now - 10, text.getTime());
        assertEquals(now + 2000, late.getTime());
    }
}
