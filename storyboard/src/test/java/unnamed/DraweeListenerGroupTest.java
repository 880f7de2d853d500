/*
 * Tests DraweeListenerGroup, which fans Fresco image status and visibility events out to several
 * ImagePerfDataListener instances. Each recorder listener appends "name:value" to one shared list,
 * so the expected list pins both which listeners were called and in what order: the order they
 * were added. Delivery depends on visibility: events sent before setVisible(true) or after reset()
 * do not appear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.components.DeferredReleaser;
import com.facebook.fresco.ui.common.ImageLoadStatus;
import com.facebook.fresco.ui.common.ImagePerfData;
import com.facebook.fresco.ui.common.ImagePerfDataListener;
import com.facebook.fresco.ui.common.VisibilityState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraweeListenerGroupTest {

    /**
     * Tagging each entry with the listener's name shows which listener got each event and in what
     * order.
     */
    static ImagePerfDataListener recorder(String name, List<String> calls) {
        return new ImagePerfDataListener() {
            @Override
            public void onImageLoadStatusUpdated(ImagePerfData data, ImageLoadStatus status) {
                calls.add(name + ":" + status.name());
            }

            @Override
            public void onImageVisibilityUpdated(ImagePerfData data, VisibilityState state) {
                // The enum's string form gives entries such as "a:VISIBLE".
                calls.add(name + ":" + state);
            }
        };
    }

    /** While shown, status and visibility reach every listener, and the perf listeners are on the controller. */
    @Test
    public void forwardsToEachListenerWhileVisible() {
        // CallerThreadExecutor runs submitted work on the calling thread, so nothing the
        // controller does is deferred. The remaining constructor arguments are null.
        PipelineDraweeController controller = new PipelineDraweeController(RuntimeEnvironment.getApplication().getResources(),
                DeferredReleaser.getInstance(), null, CallerThreadExecutor.getInstance(), null, null);
        // System::nanoTime is the group's time source.
        DraweeListenerGroup group = new DraweeListenerGroup(System::nanoTime, controller);
        List<String> calls = new ArrayList<>();
        group.addListener(recorder("a", calls));
        group.addListener(recorder("b", calls));
        // Sent before the group is visible, so neither listener records it.
        group.notifyStatusUpdated(group.imagePerfState, ImageLoadStatus.REQUESTED);

        group.setVisible(true);
        // Becoming visible leaves a request listener set on the controller.
        assertTrue(controller.getRequestListener() != null);
        group.notifyStatusUpdated(group.imagePerfState, ImageLoadStatus.SUCCESS);
        group.notifyListenersOfVisibilityStateUpdate(group.imagePerfState, VisibilityState.VISIBLE);
        group.reset();
        // After reset the group no longer forwards events, so RELEASED is missing from the list.
        group.notifyStatusUpdated(group.imagePerfState, ImageLoadStatus.RELEASED);
        assertEquals(Arrays.asList("a:SUCCESS", "b:SUCCESS", "a:VISIBLE", "b:VISIBLE"), calls);
    }
}
