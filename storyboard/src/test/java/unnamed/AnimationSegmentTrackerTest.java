/*
 * Robolectric tests for a tracker that decides whether a snapshot must wait. It inspects the views
 * recorded in view elements and reports missing segments while any watched view runs an animation
 * or has been removed from its parent. It also keeps the longest animation duration seen until
 * reset. collectSegments must run before the queries, because they answer about the views it
 * gathered. A last test checks that a view tag store keeps tags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationSegmentTrackerTest {

    /** A snapshot is held back while a watched view animates, or when a watched view left its parent. */
    @Test
    public void animationOrMissingSegmentAbortsSnapshot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        View page = new View(activity);
        container.addView(page);
        activity.setContentView(container);
        // The element wraps the decor view and window, with the page added as the view to watch.
        ViewElement element = new ViewElement(activity.getWindow().getDecorView(), activity.getWindow(), "Activity");
        element.addView(page);
        AnimationSegmentTracker tracker = new AnimationSegmentTracker();

        // At the first collection nothing animates and every view is attached, so no segment is
        // missing.
        tracker.collectSegments(Collections.singletonList(element));
        assertFalse(tracker.hasMissingSegments());

        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(300);
        page.startAnimation(fade);
        // Once the page holds a started 300 ms animation, the next collection flags it and records
        // 300 as the longest duration.
        tracker.collectSegments(Collections.singletonList(element));
        assertTrue(tracker.hasMissingSegments());
        assertEquals(300, tracker.getMaxAnimationDuration());

        // Reset clears the recorded duration back to 0.
        tracker.reset();
        assertEquals(0, tracker.getMaxAnimationDuration());
        tracker.collectSegments(Collections.singletonList(element));
        // The page is removed after collection without collecting again, yet the tracker reports a
        // missing segment. The attachment check therefore runs at query time against the views
        // collected earlier.
        container.removeView(page);
        assertTrue(tracker.hasMissingSegments());
        assertEquals(0, tracker.getMaxAnimationDuration());
    }

    /** With two windows animating at once, the longer animation is the one waited for. */
    @Test
    public void tracksEveryAnimatingWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ViewElement> elements = new ArrayList<>();
        // Two windows animate for 500 and 300 ms. The shorter comes last, so a result of 500 shows
        // the tracker keeps the maximum over all elements, not the latest value.
        for (int duration : new int[] {500, 300}) {
            FrameLayout container = new FrameLayout(activity);
            View page = new View(activity);
            container.addView(page);
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(duration);
            page.startAnimation(fade);
            ViewElement element = new ViewElement(container, activity.getWindow(), "Activity");
            element.addView(page);
            elements.add(element);
        }
        AnimationSegmentTracker tracker = new AnimationSegmentTracker();

        tracker.collectSegments(elements);
        assertTrue(tracker.hasMissingSegments());
        assertEquals(500, tracker.getMaxAnimationDuration());
    }

    /** A view tagged through the tag store keeps its tag. */
    @Test
    public void taggedViewKeepsItsTag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // A fresh view has no tag until setTag stores one.
        Tracker tags = new ViewTagStore();
        assertFalse(tags.hasTag(view));
        tags.setTag(view, "checkout-button");
        assertTrue(tags.hasTag(view));
        assertEquals("checkout-button", tags.getTag(view));
    }
}
