/*
 * Checks that the activity lifecycle wrapper forwards calls to an analytics service, and that
 * config flags read system properties on every call. The anonymous service appends each argument
 * it receives to calls in arrival order, so the tests read results by position in that list.
 * Passing Runnable::run as the executor runs the forwarded call on the calling thread, so results
 * can be checked at once. clearFlags removes both properties after each test so their values do
 * not carry over into other tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTasksTest {
    private final List<Object> calls = new ArrayList<>();
    /**
     * Each onActivityCreated call adds two entries, the unwrapped activity and then the bundle.
     */
    private final AnalyticsService service = new AnalyticsService() {
        @Override
        public void setSessionTimeoutDuration(long durationMs) {
            calls.add(durationMs);
        }

        @Override
        public void onActivityCreated(IObjectWrapper activity, Bundle savedState, long timestamp) {
            calls.add(ObjectWrapper.unwrap(activity));
            calls.add(savedState);
        }
    };

    @After
    public void clearFlags() {
        System.clearProperty("unnamed.flag.two");
        System.clearProperty("unnamed.flag.five");
    }

    @Test
    public void sessionTimeoutReachesTheService() {
        // The direct executor means the forwarded call has finished when this line returns.
        new ActivityLifecycle(service, Runnable::run).setSessionTimeoutDuration(1800000L);

        assertEquals(List.of(1800000L), calls);
    }

    @Test
    public void activityCreationReportsTheActivityWithOnlyItsScreenState() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityLifecycle.ActivityCallback callback = new ActivityLifecycle.ActivityCallback(new ActivityLifecycle(service, Runnable::run));
        Bundle screen = new Bundle();
        screen.putString("screen", "home");
        Bundle saved = new Bundle();
        saved.putBundle("com.google.app_measurement.screen_service", screen);
        // An extra key that the wrapper has to strip before reporting.
        saved.putString("other", "dropped");

        callback.onActivityCreated(activity, saved);
        // The second call, with no saved state, fills positions 2 and 3 of the list.
        callback.onActivityCreated(activity, null);

        assertSame(activity, calls.get(0));
        Bundle sent = (Bundle) calls.get(1);
        // Only the screen service bundle is kept; the "other" entry is gone.
        assertEquals(1, sent.size());
        assertEquals("home", sent.getBundle("com.google.app_measurement.screen_service").getString("screen"));
        // A null saved state is passed on as null.
        assertNull(calls.get(3));
    }

    @Test
    public void configFlagsReadTheirValuesAtEachCall() {
        // Read before the property is set; false here and true after shows that each call reads
        // the property again.
        assertFalse(ConfigFlags.isFlagTwo());
        System.setProperty("unnamed.flag.two", "true");
        System.setProperty("unnamed.flag.five", "true");

        assertTrue(ConfigFlags.isFlagTwo());
        assertTrue(ConfigFlags.isFlagFive());
        assertFalse(ConfigFlags.isFlagOne());
        // The instance holder gives a source that reports the same property-based values as the
        // static methods.
        FeatureFlagSource source = (FeatureFlagSource) ConfigFlags.instance.get();
        assertTrue(source.isFlagTwo());
        assertFalse(source.isFlagFour());
    }
}
