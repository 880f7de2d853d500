/*
 * Feeds timed touch, tilt and screen events to the struggle detectors and reads back the anomaly
 * JSON each event is tagged with. setUp lays out a clickable button above a plain TextView and
 * builds one profile for all detectors. Rage clicks need 3 taps within 1000 ms; too many tilts
 * needs 3 tilts within 2000 ms. The detectors keep a sequence per anomaly across calls, so the
 * order and times in each test define the result. The first event of a sequence reports
 * sequenceStarted true, and later events go on counting with it false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import unnamed.InputEventType.EventType;
import unnamed.SequenceEvent.AnomalyType;

@RunWith(RobolectricTestRunner.class)
public class StruggleDetectorsTest {
    private Activity activity;
    private Button button;
    private TextView text;
    private StruggleDetectors detectors;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        button = new Button(activity);
        text = new TextView(activity);
        text.setText("Price");
        column.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        column.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(column);
        // The layout pass runs here so that the views have sizes before any touch is checked
        // against them.
        ShadowLooper.idleMainLooper();
        Map<AnomalyType, DetectorConfig> profile = new HashMap<>();
        profile.put(AnomalyType.RAGE_CLICK, new DetectorConfig(true, 1000, 3, 10));
        profile.put(AnomalyType.DEAD_CLICK, new DetectorConfig(true, 0, 0, 0));
        profile.put(AnomalyType.ZOOM, new DetectorConfig(true, 0, 0, 0));
        profile.put(AnomalyType.TOO_MANY_TILTS, new DetectorConfig(true, 2000, 3, 0));
        profile.put(AnomalyType.BLANK_PAGE, new DetectorConfig(true, 0, 0, 0));
        // The detectors keep their sequences across calls, so each test builds them fresh in
        // setUp.
        detectors = new StruggleDetectors(profile);
    }

    private UserActionEvent touch(GestureType gesture, View view, long time) {
        // The event's root is the view's window root, and the target view is set separately so the
        // detectors know what was hit.
        UserActionEvent event = new UserActionEvent(gesture.name(), new TouchPoint(10, 10), new TouchPoint(10, 10), gesture, view.getRootView());
        event.setTargetView(view);
        event.setTime(time);
        detectors.detect(event, EventType.Touch);
        return event;
    }

    private static String struggle(UserActionEvent event) {
        // Null means no detector tagged the event.
        return event.getPageInfo() == null ? null : event.getPageInfo().toString();
    }

    /** Three quick taps on one button are a rage click; the fourth goes on with the sequence. */
    @Test
    public void rageClickOnRepeatedTaps() {
        assertNull(struggle(touch(GestureType.Tap, button, 0)));
        assertNull(struggle(touch(GestureType.Tap, button, 200)));
        // The taps at 0, 200 and 400 ms are three within 1000 ms, so the third starts the sequence
        // with a count of 3.
        assertEquals("{\"type\":\"rageClick\",\"sequenceStarted\":true,\"sequenceCounter\":3}", struggle(touch(GestureType.Tap, button, 400)));
        assertEquals("{\"type\":\"rageClick\",\"sequenceStarted\":false,\"sequenceCounter\":4}", struggle(touch(GestureType.Tap, button, 600)));
    }

    /** Taps spread beyond the window, or on another place, are no rage click. */
    @Test
    public void noRageClickOutsideWindowOrPlace() {
        touch(GestureType.Tap, button, 0);
        touch(GestureType.Tap, button, 700);
        // The taps at 0, 700 and 1500 ms span 1500 ms, which is more than the 1000 ms window, so
        // there is no rage click.
        assertNull(struggle(touch(GestureType.Tap, button, 1500)));
        touch(GestureType.Tap, button, 1600);
        // A long press on another view does not join the button's taps.
        assertNull(struggle(touch(GestureType.LongPress, text, 1700)));
    }

    /** A tap on a view nothing reacts to is a dead click; a zoom is a zoom; a screen change starts the touches afresh. */
    @Test
    public void deadClickAndZoom() {
        // Nothing reacts to a tap on the TextView, so a single tap is already a dead click.
        assertEquals("{\"type\":\"deadClick\",\"sequenceStarted\":true,\"sequenceCounter\":1}", struggle(touch(GestureType.Tap, text, 0)));
        assertEquals("{\"type\":\"deadClick\",\"sequenceStarted\":false,\"sequenceCounter\":2}", struggle(touch(GestureType.Tap, text, 500)));
        assertEquals("{\"type\":\"zoom\",\"sequenceStarted\":true,\"sequenceCounter\":1}", struggle(touch(GestureType.ZoomIn, text, 6000)));
        // A screen event restarts the touch sequences, so the next zoom is counted from 1 again.
        detectors.detect(new UserActionEvent("Cart", Activity.class, text.getRootView(), 0), EventType.Activity);
        assertEquals("{\"type\":\"zoom\",\"sequenceStarted\":true,\"sequenceCounter\":1}", struggle(touch(GestureType.ZoomOut, text, 7000)));
    }

    /** Three tilts within the window are too many; a screen that shows nothing is a blank page. */
    @Test
    public void tooManyTiltsAndBlankPage() {
        for (int i = 0; i < 2; i++) {
            UserActionEvent tilt = new UserActionEvent("tilt", 1);
            // Tilts at 0 and 500 ms are below the count of 3, so neither is tagged.
            tilt.setTime(i * 500L);
            detectors.detect(tilt, EventType.Tilt);
            assertNull(struggle(tilt));
        }
        UserActionEvent third = new UserActionEvent("tilt", 1);
        third.setTime(1000L);
        detectors.detect(third, EventType.Tilt);
        // The third tilt at 1000 ms falls within 2000 ms of the first.
        assertEquals("{\"type\":\"tooManyTilts\",\"sequenceStarted\":true,\"sequenceCounter\":3}", struggle(third));

        UserActionEvent shown = new UserActionEvent("Cart", Activity.class, text.getRootView(), 0);
        detectors.detect(shown, EventType.Activity);
        assertNull(struggle(shown));
        FrameLayout empty = new FrameLayout(activity);
        activity.setContentView(empty);
        ShadowLooper.idleMainLooper();
        UserActionEvent blank = new UserActionEvent("Empty", Activity.class, empty.getRootView(), 0);
        detectors.detect(blank, EventType.Activity);
        // A content view with no children counts as a blank screen.
        assertEquals("{\"type\":\"blankScreen\",\"sequenceStarted\":true,\"sequenceCounter\":1}", struggle(blank));
    }
}
