package unnamed;

import android.graphics.Rect;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners and the lazily built controllers for one hierarchy. Visibility decides
 * whether those controllers are attached to the pool.
 */
public class DraweeListenerGroup implements ControllerListener {
    public final ResourceProvider resources;
    public final PoolProvider pool;
    public final DraweeHierarchy hierarchy;
    public List listeners;

    public ImageController imageController;
    public PlaceholderDrawable placeholderController;
    public DrawableSet drawableSet;
    public boolean visible;

    public DraweeListenerGroup(ResourceProvider resources, PoolProvider pool) {
        this.resources = resources;
        this.pool = pool;
        this.hierarchy = new DraweeHierarchy(DraweeRole.DRAWEE);
    }

    @Override
    public void onStateChanged(DraweeHierarchy hierarchy, ImageOutcome outcome) {
        // This is the hierarchy passed in, which shadows the field. The outcome is stored even
        // while hidden or with no listeners.
        hierarchy.setImageOutcome(outcome);
        if (visible && listeners != null && !listeners.isEmpty()) {
            if (outcome == ImageOutcome.SUCCESS) {
                // The size is copied from the pool's drawable only on success.
                updateViewSize();
            }
            hierarchy.applyState();
            Iterator it = listeners.iterator();
            // Dispatch fails on the first registered listener.
            if (it.hasNext()) {
                Validators.validate(it.next());
                throw null;
            }
        }
    }

    @Override
    public void onFailed(DraweeHierarchy hierarchy, ImageFailure failure) {
        if (visible && listeners != null && !listeners.isEmpty()) {
            hierarchy.applyState();
            Iterator it = listeners.iterator();
            // Dispatch fails on the first registered listener.
            if (it.hasNext()) {
                Validators.validate(it.next());
                throw null;
            }
        }
    }

    public void addListener(ImageListener listener) {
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
        DrawableHolder drawableHolder = pool.getDrawableHolder();
        // Without a holder or a drawable, the previous width and height stay.
        if (drawableHolder == null || drawableHolder.getDrawable() == null) {
            return;
        }
        Rect drawableBounds = drawableHolder.getDrawable().getBounds();
        hierarchy.setWidth(drawableBounds.width());
        hierarchy.setHeight(drawableBounds.height());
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
        hierarchy.clearState();
    }


    public void setVisible(boolean visible) {
        this.visible = visible;

        if (visible) {
            ensureControllers();
            if (imageController != null) {
                pool.attach(imageController);
            }
            if (drawableSet != null) {
                pool.attachDrawableSet(drawableSet);
            }
        } else {
            if (imageController != null) {
                pool.detach(imageController);
            }
            if (drawableSet != null) {
                pool.detachDrawableSet(drawableSet);
            }
        }
    }

    /**
     * Each controller is built at most once. The placeholder must exist before the drawable set
     * that wraps it.
     */
    public final void ensureControllers() {
        if (imageController == null) {
            imageController = new ImageController(resources, hierarchy, this);
        }
        if (placeholderController == null) {
            placeholderController = new PlaceholderDrawable(resources, hierarchy);
        }
        if (drawableSet == null) {
            drawableSet = new DrawableSet(new DrawableSetEntry[] {placeholderController});
        }
    }
}
