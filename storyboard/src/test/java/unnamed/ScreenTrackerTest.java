/*
 * Tests ScreenTracker with two reflective proxies: an EventRouter that records only
 * StartScreenName events, and a TaskScheduler that records the delay argument and runs the task at
 * once, so delayed starts finish synchronously. setUp builds a real activity and resets
 * ActivityContext so that each tracker sees that activity. Screen exclusions come first from a
 * plugin settings map and then from onConfig.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackerTest {
    private final List<EventData> events = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final ScreenRecorder recorder = new ScreenRecorder();
    /**
     * Built in setUp, so the tracker's ActivityContext finds it as the current activity.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears ActivityContext state left by an earlier test.
        ActivityContext.reset();
    }

    private ScreenTracker tracker() {
        EventRouter dispatcher = (EventRouter) Proxy.newProxyInstance(EventRouter.class.getClassLoader(),
                new Class[] {EventRouter.class}, (proxy, method, args) -> {
                    // Only StartScreenName events are kept; every call on the proxy returns null.
                    if (method.getName().equals("onEvent") && args[0] == EventRouter.EventType.StartScreenName) {
                        events.add((EventData) args[1]);
                    }
                    return null;
                });
        TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(TaskScheduler.class.getClassLoader(),
                new Class[] {TaskScheduler.class}, (proxy, method, args) -> {
                    // The fifth argument is taken as the delay, and the task in argument 0 runs
                    // inline, so each start completes before the call returns.
                    delays.add(((Number) args[4]).longValue());
                    ((Runnable) args[0]).run();
                    return null;
                });
        // Settings are put into the map before a tracker is built, and the second exclusion case
        // builds a new tracker after changing them.
        return new ScreenTracker(dispatcher, ActivityContext.create(), scheduler, true, TestDoubles.pluginStore(settings), recorder);
    }

    /** A screen starts after its delay with a screen event; a repeat within 200 ms is ignored; names are capped; history is kept. */
    @Test
    public void startScreenDelayed() throws Exception {
        ScreenTracker tracker = tracker();
        tracker.startScreenDelayed("Cart", 300);
        // Only one delay of 300 is recorded, so the second Cart call was dropped before it reached
        // the scheduler.
        tracker.startScreenDelayed("Cart", 300);

        assertEquals(Collections.singletonList(300L), delays);
        assertEquals(1, events.size());
        assertSame(activity.getWindow().getDecorView(), events.get(0).view);
        assertEquals(Activity.class, events.get(0).activityClass);
        assertEquals("Cart", tracker.getScreenName());
        assertEquals("Cart", tracker.getScreenNamesState().getIdentifier());
        assertEquals("Activity", tracker.getScreenNamesState().activityName);

        char[] longName = new char[300];
        Arrays.fill(longName, 'x');
        // A 300-character name is cut to 250 characters, and the earlier Cart visit sits at index
        // 0 of the recorder's history.
        tracker.startScreenDelayed(new String(longName), 0);
        assertEquals(250, tracker.getScreenName().length());
        assertEquals("Cart", recorder.getVisits().get(0).screenName);

        // With renderTimeDelayMs at 0 and a short sleep, the previous screen reads Cart.
        tracker.renderTimeDelayMs = 0;
        Thread.sleep(5);
        assertEquals("Cart", tracker.getPreviousScreen());

        // After the Cart, long-name and empty-name starts, only two events have been recorded; a
        // negative delay throws.
        tracker.startScreenDelayed("", 0);
        assertEquals(2, events.size());
        assertThrows(IllegalArgumentException.class, () -> tracker.startScreenDelayed("Other", -1));
    }

    /** Exclusions from the settings, replaced by a non-empty configured set; the last fragment or any fragment counts. */
    @Test
    public void excludedScreens() throws Exception {
        // The settings exclude Login: a state named Login is excluded, while one with only the
        // fragments Pay and Home is not.
        settings.put("screensToExclude", Arrays.asList("Login"));
        ScreenTracker tracker = tracker();
        assertTrue(tracker.isExcludedScreen(new ScreenTracker.ScreenNamesState("Login", null, "Main")));
        assertFalse(tracker.isExcludedScreen(new ScreenTracker.ScreenNamesState(null, Arrays.asList(new FragmentInfo("Pay"), new FragmentInfo("Home")), "Main")));

        // The configured list holding Pay replaces the settings list, so Login is no longer
        // excluded; Pay still does not match, because only the last fragment, Home, is checked,
        // and Home is also the state's identifier.
        tracker.onConfig(ConfigManager.getInstance().parseConfig("{\"screensToExclude\":[\"Pay\"]}"));
        ScreenTracker.ScreenNamesState state = new ScreenTracker.ScreenNamesState(null, Arrays.asList(new FragmentInfo("Pay"), new FragmentInfo("Home")), "Main");
        assertFalse(tracker.isExcludedScreen(state));
        assertFalse(tracker.isExcludedScreen(new ScreenTracker.ScreenNamesState("Login", null, "Main")));
        assertEquals("Home", state.getIdentifier());

        // With useMultipleFragmentsForExclusion true, any fragment counts, so Pay now excludes the
        // state.
        settings.put("useMultipleFragmentsForExclusion", true);
        tracker = tracker();
        tracker.onConfig(ConfigManager.getInstance().parseConfig("{\"screensToExclude\":[\"Pay\"]}"));
        assertTrue(tracker.isExcludedScreen(state));
    }
}
