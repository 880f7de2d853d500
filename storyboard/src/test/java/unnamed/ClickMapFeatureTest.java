/*
 * Tests ClickMapFeature's capture decision under Robolectric. setUp shows an activity whose only
 * content is a password field and builds the service locator. feature() pushes a clickmap JSON
 * section into the shared ConfigSource at service 12 and into a new ClickMapFeature. captured()
 * builds either a tap or a screen event with its screen state and screen info, runs it through
 * process, and reports whether it became a clickMap event with views attached. One feature keeps
 * state across calls, so the order of the calls within each test matters.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClickMapFeatureTest {
    private Activity activity;
    private ServiceLocator services;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setAppContext(activity.getApplication());
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.setContentView(pin);
        // Runs the pending main-looper work so the content view is in place before events refer to
        // the decor view.
        ShadowLooper.idleMainLooper();
        services = TestDoubles.services(activity);
    }

    private ClickMapFeature feature(String clickmap) throws Exception {
        // The snippet is placed under the clickmap key, so passing "false" turns the whole section
        // into a boolean.
        RemoteConfig2 config = NetworkCaptureTest.config("{\"clickmap\":" + clickmap + "}");
        ((ConfigSource) services.getService(12)).onConfig(config);
        ClickMapFeature feature = new ClickMapFeature(services, new ViewTraversal());
        feature.onConfig(config);
        return feature;
    }

    private boolean captured(ClickMapFeature feature, InputEventType.EventType trigger, String screen) {
        // A Touch trigger builds a Tap gesture at (5, 5). Any other trigger builds a screen event
        // named after the screen for the Activity class.
        UserActionEvent event = trigger == InputEventType.EventType.Touch
                ? new UserActionEvent("Tap", new TouchPoint(5, 5), new TouchPoint(5, 5), GestureType.Tap, activity.getWindow().getDecorView())
                : new UserActionEvent(screen, Activity.class, activity.getWindow().getDecorView(), 0);
        ScreenTracker.ScreenNamesState state = new ScreenTracker.ScreenNamesState(null, null, screen);
        event.setScreenRef(state);
        // Screen info for the same screen state comes from service 7, so the event carries
        // consistent context.
        event.setContextInfo(((Environment) services.getService(7)).getScreenInfo(state));
        feature.process(trigger, event, new AnimationSegmentTracker());
        // Counts as captured only when the feature has both recategorised the event as clickMap
        // and attached at least one affected view.
        return event.getEventCategory() == EventType.clickMap && !event.getAffectedViews().isEmpty();
    }

    /** A screen is captured once, up to the session's cap, and taps only when asked; a forced clickmap ignores both. */
    @Test
    public void clickmapFollowsFlagsCapAndForce() throws Exception {
        ClickMapFeature feature = feature("{\"clickmapsPerSession\":2,\"clickmapCaptureChance\":1.0}");
        // Trace with a cap of 2 and a chance of 1.0: Cart captures and is the first of two. Cart
        // again is refused as already captured. A tap on Home is refused because captureOnTap is
        // not set. Home captures and is the second. Profile is refused because the cap is reached.
        assertTrue(captured(feature, InputEventType.EventType.Activity, "Cart"));
        assertFalse(captured(feature, InputEventType.EventType.Activity, "Cart"));
        assertFalse(captured(feature, InputEventType.EventType.Touch, "Home"));
        assertTrue(captured(feature, InputEventType.EventType.Activity, "Home"));
        assertFalse(captured(feature, InputEventType.EventType.Activity, "Profile"));

        // forceClickmap captures even with a cap of 0, for a repeated screen and for a tap alike.
        ClickMapFeature forced = feature("{\"forceClickmap\":true,\"captureOnTap\":true,\"clickmapsPerSession\":0}");
        assertTrue(captured(forced, InputEventType.EventType.Activity, "Cart"));
        assertTrue(captured(forced, InputEventType.EventType.Activity, "Cart"));
        assertTrue(captured(forced, InputEventType.EventType.Touch, "Cart"));
    }

    /** A chance of 0 never captures; a clickmap turned off in the configuration captures nothing. */
    @Test
    public void clickmapSamplingAndFeatureOff() throws Exception {
        ClickMapFeature never = feature("{\"clickmapsPerSession\":100,\"clickmapCaptureChance\":0}");
        // Twenty different screens under a cap of 100 rule out both the cap and repeated screens,
        // so only the zero chance can refuse them.
        for (int i = 0; i < 20; i++) {
            assertFalse(captured(never, InputEventType.EventType.Activity, "Screen" + i));
        }
        assertFalse(captured(feature("false"), InputEventType.EventType.Activity, "Cart"));
    }
}
