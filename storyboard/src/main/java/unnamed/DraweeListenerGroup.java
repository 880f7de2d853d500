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
 * Holds the listeners and the lazily built controllers for one hierarchy. Visibility decides
 * whether those controllers are attached to the pool.
 */
public class DraweeListenerGroup implements ImagePerfNotifier {
    public final MonotonicClock resources;
    public final PipelineDraweeController pool;
    public final ImagePerfState hierarchy;
    public List listeners;

    public ImagePerfControllerListener2 imageController;
    public ImagePerfRequestListener placeholderController;
    public ForwardingRequestListener drawableSet;
    public boolean visible;

    public DraweeListenerGroup(MonotonicClock resources, PipelineDraweeController pool) {
        this.resources = resources;
        this.pool = pool;
        this.hierarchy = new ImagePerfState();
    }

    @Override
    public void notifyStatusUpdated(ImagePerfState hierarchy, ImageLoadStatus outcome) {
        // This is the hierarchy passed in, which shadows the field. The outcome is stored even
        // while hidden or with no listeners.
        hierarchy.setImageLoadStatus(outcome);
        if (visible && listeners != null && !listeners.isEmpty()) {
            if (outcome == ImageLoadStatus.SUCCESS) {
                // The size is copied from the pool's drawable only on success.
                updateViewSize();
            }
            ImagePerfData data = hierarchy.snapshot();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ImagePerfDataListener) it.next()).onImageLoadStatusUpdated(data, outcome);
            }
        }
    }

    @Override
    public void notifyListenersOfVisibilityStateUpdate(ImagePerfState hierarchy, VisibilityState failure) {
        if (visible && listeners != null && !listeners.isEmpty()) {
            ImagePerfData data = hierarchy.snapshot();
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((ImagePerfDataListener) it.next()).onImageVisibilityUpdated(data, failure);
            }
        }
    }

    public void addListener(ImagePerfDataListener listener) {
        // Null listeners are dropped. Duplicates are kept.
        if (listener == null) {
            return;
        }
        if (listeners == null) {
            // The list is created on the first add. A copy-on-write list lets the callbacks
            // iterate while listeners are added or cleared.
            listeners = new CopyOnWriteArrayList();
        }
        listeners.add(listener);
    }

    public void updateViewSize() {
        DraweeHierarchy drawableHolder = pool.getHierarchy();
        // Without a holder or a drawable, the previous width and height stay.
        if (drawableHolder == null || drawableHolder.getTopLevelDrawable() == null) {
            return;
        }
        Rect drawableBounds = drawableHolder.getTopLevelDrawable().getBounds();
        hierarchy.setOnScreenWidth(drawableBounds.width());
        hierarchy.setOnScreenHeight(drawableBounds.height());
    }

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }


    /**
     * Controllers are detached but kept, so a later setVisible(true) attaches the same instances
     * again.
     */
    public void reset() {
        clearListeners();
        setVisible(false);
        hierarchy.reset();
    }


    public void setVisible(boolean visible) {
        this.visible = visible;

        if (visible) {
            ensureControllers();
            if (imageController != null) {
                pool.addControllerListener2(imageController);
            }
            if (drawableSet != null) {
                pool.addRequestListener(drawableSet);
            }
        } else {
            if (imageController != null) {
                pool.removeControllerListener2(imageController);
            }
            if (drawableSet != null) {
                pool.removeRequestListener(drawableSet);
            }
        }
    }

    /**
     * Each controller is built at most once. The placeholder must exist before the drawable set
     * that wraps it.
     */
    public final void ensureControllers() {
        if (imageController == null) {
            imageController = new ImagePerfControllerListener2(resources, hierarchy, this, Suppliers.BOOLEAN_FALSE);
        }
        if (placeholderController == null) {
            placeholderController = new ImagePerfRequestListener(resources, hierarchy);
        }
        if (drawableSet == null) {
            drawableSet = new ForwardingRequestListener(new RequestListener[] {placeholderController});
        }
    }
}
