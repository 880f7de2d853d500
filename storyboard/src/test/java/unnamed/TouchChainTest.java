/*
 * Drives real MotionEvents through an activity's decor view and checks the user actions that come
 * out of the full processing chain. setUp lays out a fixed column, builds the services from
 * TestDoubles and creates a ProcessorChain from them. It then attaches a TouchEventTracker whose
 * callback runs each detected event through the chain and keeps it only when the chain reports
 * Processed. touch and pinch build gestures from timing and finger movement, and the tests read
 * gesture type, target view and payload from the kept events in order. A configuration change must
 * reach both the masking rules service and the chain before the gestures are made.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TouchChainTest {
    private Activity activity;
    private Button buy;
    private TextView label;
    private ScrollView list;
    private ServiceLocator services;
    private ProcessorChain chain;
    /**
     * Filled by the tracker callback in the order the gestures complete, so index 0 is the first
     * gesture a test makes.
     */
    private final List<UserActionEvent> recorded = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static context is reset before each test so state from an earlier activity does not
        // carry into this one.
        ActivityContext.reset();
        AppContextHolder.setAppContext(activity.getApplication());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        buy = new Button(activity);
        buy.setText("Buy");
        label = new TextView(activity);
        label.setText("Total");
        list = new ScrollView(activity);
        TextView rows = new TextView(activity);
        rows.setText("Rows");
        // The 600px row inside a 200px ScrollView gives the list room to scroll.
        list.addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        column.addView(buy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        activity.setContentView(column);
        // Runs the pending layout so that getLocationOnScreen returns real positions when touches
        // are aimed.
        ShadowLooper.idleMainLooper();
        services = TestDoubles.services(activity);
        chain = ProcessorChain.create(services);
        // The tracker hands each recognised gesture to this callback, and each event gets a fresh
        // AnimationSegmentTracker.
        new TouchEventTracker(services, (type, event) -> {
            try {
                if (chain.process(type, event, new AnimationSegmentTracker()) == EventProcessor2.ProcessResult.Processed) {
                    recorded.add(event);
                }
            } catch (EventException e) {
                // Turns a chain failure into a test failure instead of letting it end inside the
                // tracker.
                throw new AssertionError(e);
            }
        }).attach(activity);
    }

    private void touch(View view, float dy, long heldMs) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // 20px in from the view's top-left corner keeps the touch inside the view, which is at
        // least 100px tall here.
        float x = at[0] + 20;
        float y = at[1] + 20;
        long down = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move lands halfway in both time and distance: touch(list, 60, 2000) moves 30px at
        // 1000ms and ends 60px down at 2000ms.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs / 2, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMs, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** A tap, a long press and a scroll on the window become touch events that the chain completes. */
    @Test
    public void touchesBecomeEventsThroughTheChain() throws Exception {
        // The same point held for 50ms gives a tap, held for 800ms a long press, and 60px over two
        // seconds on the list a scroll.
        touch(buy, 0, 50);
        touch(label, 0, 800);
        touch(list, 60, 2000);

        assertEquals(3, recorded.size());
        UserActionEvent tap = recorded.get(0);
        assertEquals(GestureType.Tap, tap.getActionTypeValue());
        assertSame(buy, tap.getTargetView());
        assertEquals("Buy", tap.getSessionInfo().text);
        JSONObject payload = tap.getInteractionTarget().toJsonObject();
        assertEquals("Tap", payload.getString("gesture"));
        assertTrue(payload.has("x") && payload.has("endY"));
        assertEquals("Button", payload.getString("className"));
        assertNotNull(tap.getFrameState());
        assertNotNull(tap.getTimer());
        assertTrue(tap.getJsonPayload().has("model"));
        assertTrue(tap.getExtras().containsKey("statsData"));

        assertEquals(GestureType.LongPress, recorded.get(1).getActionTypeValue());
        assertSame(label, recorded.get(1).getTargetView());
        assertEquals(GestureType.Scroll, recorded.get(2).getActionTypeValue());
        assertSame(list, recorded.get(2).getTargetView());
    }

    /** On a screen whose texts are masked, the tap's snapshot has them drawn as asterisks and its view info says masked; an unmasked view is not. */
    @Test
    public void maskedSnapshotAndViewInfoForATap() throws Exception {
        label.setContentDescription("total");
        // Turns on text masking drawn as asterisks, and unmasks the label on the Activity screen
        // through the accessibility label "total" set above.
        RemoteConfig2 config = ConfigManager.getInstance().parseConfig("{\"asterisksOnTextualMaskingMode\":true,"
                + "\"sensitiveData\":{\"android\":{\"mode\":\"text\",\"screens\":[{\"name\":\"Activity\","
                + "\"unmask_views\":[{\"accLabel\":\"total\"}]}]}}}");
        ((ActivityLifecycleListener) services.getService(7)).onConfig(config);
        // The same config goes to the masking rules under 7 above and to the chain here, before
        // any gesture is made.
        chain.onConfig(config);

        touch(buy, 0, 50);
        touch(label, 0, 50);

        UserActionEvent tap = recorded.get(0);
        assertNotNull(tap.getFrameState());
        // drawInfo in the extras reports how many texts the snapshot drew masked; this screen is
        // expected to give 2.
        assertEquals(2, ((Map) tap.getExtras().get("drawInfo")).get("maskedTexts"));
        assertTrue(tap.getSessionInfo().masked);
        // A masked target leaves no text field in its payload, while the unmasked label's payload
        // below carries "Total".
        assertFalse(tap.getInteractionTarget().toJsonObject().has("text"));
        assertTrue(tap.getSessionInfo().selector.contains("Button"));
        assertFalse(recorded.get(1).getSessionInfo().masked);
        assertEquals("Total", recorded.get(1).getInteractionTarget().toJsonObject().getString("text"));
    }

    private void pinch(View view, float from, float to) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // The first finger is 100px in and 20px down from the view's corner; the second is placed
        // span pixels to its right on the same row.
        float x = at[0] + 100;
        float y = at[1] + 20;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // POINTER_DOWN with pointer index 1 shifted into the action marks the second finger
        // landing at distance from; the move then sets it to distance to.
        decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
        decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, x, y, to));
        // The second finger lifts at the final spread, and then the first finger's UP ends the
        // gesture at 300ms.
        decor.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static MotionEvent twoFingers(long down, int action, float x, float y, float span) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] points = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 keeps the default id 0, so only the second pointer needs id 1.
        ids[1].id = 1;
        points[0].x = x;
        points[0].y = y;
        points[1].x = x + span;
        points[1].y = y;
        // Two pointers, no meta or button state, precision 1 on both axes, and zero device, edge
        // flags, source and flags; every two-finger frame is stamped 100ms after the down time.
        return MotionEvent.obtain(down, down + 100, action, 2, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A fast move is a swipe; two fingers spreading zoom in and pinching zoom out, on the view under the first. */
    @Test
    public void swipeAndZooms() {
        // 150px in 100ms is a fast move, unlike the slow scroll in the first test, which moves
        // 60px over 2000ms.
        touch(list, 150, 100);
        // Fingers spreading from 20px to 80px apart zoom in, and the reverse pinch zooms out.
        pinch(label, 20, 80);
        pinch(label, 80, 20);

        assertEquals(GestureType.Swipe, recorded.get(0).getActionTypeValue());
        assertSame(list, recorded.get(0).getTargetView());
        assertEquals(GestureType.ZoomIn, recorded.get(1).getActionTypeValue());
        assertSame(label, recorded.get(1).getTargetView());
        assertEquals(GestureType.ZoomOut, recorded.get(2).getActionTypeValue());
    }

    /**
     * With hybrid recording on, a touch whose target is a sensitive WebView is dropped and counted.
     * Robolectric's WebView takes no frame, so the hit test is handed the WebView as what it found.
     */
    @Test
    public void sensitiveWebViewTouchDiscarded() throws Exception {
        WebView web = new WebView(activity);
        web.setContentDescription("page");
        // A one-slot array lets the anonymous traversal below refer to the processor that is built
        // with it.
        final TouchEventProcessor[] processor = new TouchEventProcessor[1];
        processor[0] = new TouchEventProcessor(services, new Counter(), new ViewTraversal() {
            @Override
            public void traverse(View root, Traversal traversal) {
                // Instead of walking the views, each traversal registers the WebView as the
                // candidate found under the coordinate.
                processor[0].candidates.add("coordinateView", "viewWebView", web);
            }
        }, new ViewTagStore(), () -> ((CounterStore) services.getService(33)).increment("discarded", "web"), new java.util.HashSet());
        // The event is aimed at the decor view, and the processor replaces the target with the
        // candidate it finds.
        UserActionEvent event = new UserActionEvent("Tap", new TouchPoint(5, 5), new TouchPoint(5, 5), GestureType.Tap, activity.getWindow().getDecorView());
        ScreenTracker.ScreenNamesState screen = ((ScreenTracker) services.getService(28)).getScreenNamesState();
        event.setScreenRef(screen);
        Environment rules = (Environment) services.getService(7);
        // Context info is taken from the rules at the time of the call, so it has to be read again
        // after the config changes below.
        event.setContextInfo(rules.getScreenInfo(screen));
        assertEquals(EventProcessor2.ProcessResult.Processed, processor[0].process(InputEventType.EventType.Touch, event, null));
        assertSame(web, event.getTargetView());

        ((ActivityLifecycleListener) rules).onConfig(ConfigManager.getInstance().parseConfig(
                "{\"sensitiveData\":{\"android\":{\"mode\":\"input\",\"global\":{\"mask_views\":[{\"accLabel\":\"page\"}]}}}}"));
        // Read again so the event carries the new global mask on the accessibility label "page",
        // which matches the WebView's content description.
        event.setContextInfo(rules.getScreenInfo(screen));
        // The matched sensitive WebView makes the processor discard the touch and run the discard
        // callback, which increments the counter.
        assertEquals(EventProcessor2.ProcessResult.Discard, processor[0].process(InputEventType.EventType.Touch, event, null));
        // drainCounts shows exactly one discard recorded under discarded/web.
        assertEquals(1, (int) ((CounterStore) services.getService(33)).drainCounts().get("discarded").get("web"));
    }
}
