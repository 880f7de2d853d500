/*
 * Bridges a Fresco controller's image-performance tracking to registered ImagePerfDataListener
 * callbacks. ensureListeners builds perf listeners that write into the shared imagePerfState and
 * receive this object as their notifier. setVisible attaches those listeners to the controller or
 * detaches them. Status and visibility updates reach the callbacks only while visible and with at
 * least one callback registered, and each callback gets a snapshot of the passed state. reset
 * empties the callbacks, hides the group and resets the shared state.
 */
package unnamed;

import android.graphics.Rect;

import com.facebook.common.internal.Suppliers;
import com.facebook.common.time.MonotonicClock;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfControllerListener2;
import com.facebook.drawee.backends.pipeline.info.internal.ImagePerfRequestListener;
import com.facebook.drawee.interfaces.DraweeHierarchy;
import com.facebook.fresco.ui.common.ImageLoadStatus;
import com.facebook.fresco.ui.common.ImagePerfData;
import com.facebook.fresco.ui.common.ImagePerfDataListener;
import com.facebook.fresco.ui.common.ImagePerfNotifier;
import com.facebook.fresco.ui.common.ImagePerfState;
import com.facebook.fresco.ui.common.VisibilityState;
import com.facebook.imagepipeline.listener.ForwardingRequestListener;
import com.facebook.imagepipeline.listener.RequestListener;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners and the lazily built perf listeners for one controller. Visibility decides
 * whether those perf listeners are attached to the controller.
 */
public class DraweeListenerGroup implements ImagePerfNotifier {
    /**
     * Passed to both perf listeners built in ensureListeners.
     */
    public final MonotonicClock clock;
    public final PipelineDraweeController controller;
    public final ImagePerfState imagePerfState;
    /**
     * Null until the first addListener. A CopyOnWriteArrayList iterates over a stable snapshot, so
     * a listener added during a dispatch does not break the loop.
     */
    public List listeners;

    public ImagePerfControllerListener2 controllerListener;
    public ImagePerfRequestListener requestListener;
    public ForwardingRequestListener forwardingRequestListener;
    /**
     * Written first in setVisible. It gates both notify methods, so updates that arrive while
     * hidden reach no callback.
     */
    public boolean visible;

    /**
     * Each group owns a fresh ImagePerfState, and the perf listeners built later in
     * ensureListeners write into it.
     */
    public DraweeListenerGroup(MonotonicClock clock, PipelineDraweeController controller) {
        this.clock = clock;
        this.controller = controller;
        this.imagePerfState = new ImagePerfState();
    }

    @Override
    public void notifyStatusUpdated(ImagePerfState state, ImageLoadStatus outcome) {
        // This is the state passed in, not the field. The outcome is stored even
        // while hidden or with no listeners.
        state.setImageLoadStatus(outcome);
        if (visible && listeners != null && !listeners.isEmpty()) {
            if (outcome == ImageLoadStatus.SUCCESS) {
                // The size is copied from the controller's drawable only on success.
                updateViewSize();
            }
            // One snapshot is taken per update and handed to every callback in turn.
            ImagePerfData data = state.snapshot();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ImagePerfDataListener) it.next()).onImageLoadStatusUpdated(data, outcome);
            }
        }
    }

    /**
     * Unlike notifyStatusUpdated, this stores nothing on the state and never refreshes the view
     * size.
     */
    @Override
    public void notifyListenersOfVisibilityStateUpdate(ImagePerfState state, VisibilityState visibilityState) {
        if (visible && listeners != null && !listeners.isEmpty()) {
            ImagePerfData data = state.snapshot();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ImagePerfDataListener) it.next()).onImageVisibilityUpdated(data, visibilityState);
            }
        }
    }

    /**
     * A null listener is ignored. The same listener added twice is stored twice and is called
     * twice per update.
     */
    public void addListener(ImagePerfDataListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList();
        }
        listeners.add(listener);
    }

    public void updateViewSize() {
        DraweeHierarchy drawableHolder = controller.getHierarchy();
        // With no hierarchy or no top-level drawable yet, the size recorded earlier is kept rather
        // than zeroed.
        if (drawableHolder == null || drawableHolder.getTopLevelDrawable() == null) {
            return;
        }
        // Rect width is right minus left, so bounds (10, 0, 310, 200) record 300 wide and 200
        // high.
        Rect drawableBounds = drawableHolder.getTopLevelDrawable().getBounds();
        imagePerfState.setOnScreenWidth(drawableBounds.width());
        imagePerfState.setOnScreenHeight(drawableBounds.height());
    }

    /**
     * Empties the list but keeps the same instance, so later addListener calls reuse it.
     */
    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }


    /**
     * Perf listeners are detached but kept, so a later setVisible(true) attaches the same instances
     * again.
     */
    public void reset() {
        clearListeners();
        setVisible(false);
        imagePerfState.reset();
    }


    public void setVisible(boolean visible) {
        this.visible = visible;

        if (visible) {
            ensureListeners();
            // After ensureListeners all three perf listeners exist, so both attachments happen on
            // every show.
            if (controllerListener != null) {
                controller.addControllerListener2(controllerListener);
            }
            if (forwardingRequestListener != null) {
                // The request listener reaches the controller only through this forwarding
                // wrapper, never directly.
                controller.addRequestListener(forwardingRequestListener);
            }
        } else {
            // These null checks matter when the group is hidden before it was ever shown, because
            // then no perf listener has been built.
            if (controllerListener != null) {
                controller.removeControllerListener2(controllerListener);
            }
            if (forwardingRequestListener != null) {
                controller.removeRequestListener(forwardingRequestListener);
            }
        }
    }

    /**
     * Each perf listener is built at most once. The request listener must exist before the
     * forwarding listener that wraps it.
     */
    public final void ensureListeners() {
        if (controllerListener == null) {
            controllerListener = new ImagePerfControllerListener2(clock, imagePerfState, this, Suppliers.BOOLEAN_FALSE);
        }
        if (requestListener == null) {
            requestListener = new ImagePerfRequestListener(clock, imagePerfState);
        }
        if (forwardingRequestListener == null) {
            forwardingRequestListener = new ForwardingRequestListener(new RequestListener[] {requestListener});
        }
    }
}
