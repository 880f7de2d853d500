/*
 * Tracks the app's window stack and app state for the agent. A RootFinderBase supplies the root
 * objects, toElement turns each one into a ViewElement, and the current window, activity and
 * fragments are all found by walking that list from the top. The class also holds session flags
 * (recording, hybrid, new session, configuration version) and a background flag whose changes are
 * pushed to the registered ActivityEventCallbacks. The fields are volatile, so a write made on one
 * thread is seen by readers on other threads, and the shared instance comes from create() until
 * reset().
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The app's windows and its current activity and fragments, read from the window manager, and
 * whether the app is in the background (services 1 and 2). One instance runs at a time.
 */
public class ActivityContext implements SessionState, AppState, EventListener, ViewLifecycleListener {
    public static final Logger LOG = LoggerFactory.getLogger(ActivityContext.class);
    public static ActivityContext instance;

    public final RootFinderBase rootFinder;
    public volatile boolean inBackground;
    public volatile boolean loading;
    public volatile boolean screenTrackingPaused;
    /** Whether the host app lets the agent record (pause and resume). */
    public volatile boolean recording = true;
    public volatile boolean hybrid;
    public volatile boolean newSession;
    public volatile String configVersion = "0";
    /**
     * A copy-on-write list lets callbacks be added or cleared while enterBackground or
     * enterForeground is iterating over it; the loop sees the list as it was when the loop began.
     */
    public final List<ActivityEventCallback> callbacks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ActivityContext(RootFinderBase rootFinder) {
        this.rootFinder = rootFinder;
    }

    /** The running instance, made on first use. */
    public static synchronized ActivityContext create() {
        if (instance == null) {
            // The first instance reads roots through RootViewFinder; the public constructor allows
            // another RootFinderBase to be given instead.
            instance = new ActivityContext(new RootViewFinder());
        }
        return instance;
    }

    /** Drops the running instance, so the next create() starts afresh. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The windows from bottom to top. */
    public Collection<ViewElement> getViewElements() {
        List<ViewElement> elements = new ArrayList<>();
        try {
            // Elements found before a RootViewException stay in the list, so a failed read can
            // return a partial stack or an empty one.
            for (Object root : rootFinder.getRootViews()) {
                ViewElement element = toElement(root);
                // Roots that toElement cannot use, such as a window with no decor yet, are left
                // out.
                if (element != null) {
                    elements.add(element);
                }
            }
        } catch (RootViewException e) {
            LOG.logException('e', "Cannot read the app's windows", e);
        }
        return elements;
    }

    /** The windows from top to bottom. */
    public Collection<ViewElement> getElements() {
        List<ViewElement> elements = new ArrayList<>(getViewElements());
        Collections.reverse(elements);
        return elements;
    }

    public static ViewElement toElement(Object root) {
        if (root instanceof Window) {
            Window window = (Window) root;
            View decor = window.peekDecorView();
            if (decor == null) {
                return null;
            }
            Context context = window.getContext();
            // Only the activity's own main window is labelled Activity; any other window is
            // labelled Dialog.
            boolean activityWindow = context instanceof Activity && ((Activity) context).getWindow() == window;
            return new ViewElement(decor, window, activityWindow ? "Activity" : "Dialog");
        }
        // A bare View root is labelled Popup and has no window; any other kind of root gives null.
        return root instanceof View ? new ViewElement((View) root, null, "Popup") : null;
    }

    /** The topmost visible window, or null. */
    public ViewElement getCurrentViewElement() {
        // getElements lists the top element first, so the first visible one is the one in front.
        // For example, with an activity under a visible dialog, the dialog is returned.
        for (ViewElement element : getElements()) {
            if (element.isVisible()) {
                return element;
            }
        }
        return null;
    }

    public View getRootView() {
        ViewElement element = getCurrentViewElement();
        return element != null ? element.getView() : null;
    }

    public boolean isCurrentFloatWindow() {
        ViewElement element = getCurrentViewElement();
        return element != null && element.isFloatWindow();
    }

    /** The activity of the topmost activity window, or null. */
    public Activity getCurrentActivity() {
        for (ViewElement element : getElements()) {
            // This is the same main-window test as in toElement, so a dialog over an activity is
            // passed over and the activity below it is found.
            if (element.window != null && element.window.getContext() instanceof Activity
                    && ((Activity) element.window.getContext()).getWindow() == element.window) {
                return (Activity) element.window.getContext();
            }
        }
        return null;
    }

    public String getActivityName() {
        Activity activity = getCurrentActivity();
        return activity != null ? activity.getClass().getSimpleName() : null;
    }

    /** The fragments shown in the current activity, in the order they were added. */
    public List<FragmentInfo> getCurrentFragments() {
        Activity activity = getCurrentActivity();
        List<FragmentInfo> fragments = new ArrayList<>();
        if (activity != null) {
            // Only platform fragments of the current activity are read, and of those, only the
            // ones that are visible now.
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    fragments.add(new FragmentInfo(fragment.getClass().getSimpleName()));
                }
            }
        }
        return fragments;
    }

    /** The windows from bottom to top, for logs. */
    public String getHierarchyDescription() {
        return getViewElements().toString();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /** The app went to the background: the callbacks hear it once per change. */
    public void enterBackground() {
        // The flag is tested before it is set, so a repeated call notifies no one. For example,
        // two enterBackground calls in a row give one onBackground.
        if (!inBackground) {
            inBackground = true;
            for (ActivityEventCallback callback : callbacks) {
                callback.onBackground();
            }
        }
    }

    public void enterForeground() {
        // inBackground starts as false, so the app's first resume notifies no callback;
        // onForeground only ever follows an earlier enterBackground.
        if (inBackground) {
            inBackground = false;
            for (ActivityEventCallback callback : callbacks) {
                callback.onForeground();
            }
        }
    }

    public void addCallback(ActivityEventCallback callback) {
        callbacks.add(callback);
    }

    /** A session starts; hybrid is true when the app's screens come from React Native. */
    public void init(boolean hybrid) {
        this.hybrid = hybrid;
        // Every new session starts recording again, whatever setRecording set before.
        this.recording = true;
        this.newSession = true;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /** The server's configuration version; the session is no longer new once it has one. */
    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
        this.newSession = false;
    }

    @Override
    public String getConfigVersion() {
        return configVersion;
    }

    @Override
    public boolean isNewSession() {
        return newSession;
    }

    @Override
    public Kind getKind() {
        return inBackground ? Kind.Background : Kind.Foreground;
    }

    /** The agent started or a new session began. */
    @Override
    public void onEvent(ServiceLocator serviceLocator) {
        newSession = true;
    }

    @Override
    public void onQueueDepleted() {
    }

    @Override
    public void onStop() {
        // Stopping drops every registered callback, so they must be added again after a restart.
        callbacks.clear();
    }

    /** Whether the current activity is still loading (not yet shown). */
    public Boolean isLoading() {
        // The volatile boolean is boxed on return, so the result is never null.
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isScreenTrackingPaused() {
        return screenTrackingPaused;
    }

    public void setScreenTrackingPaused(boolean paused) {
        this.screenTrackingPaused = paused;
    }
}
