/*
 * Installs a dynamic proxy as the window's callback; the proxy passes every dispatched touch to a
 * Gesture, then forwards each call to the callback that was set before. Gesture keeps per-window
 * state across MotionEvents and classifies the gesture when the last finger lifts. It then builds
 * one UserActionEvent for the ViewEventHandler, stamped with the current screen from the
 * ScreenTracker and that screen's info from the Environment.
 */
package unnamed;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * The touch input of an activity's window: it sees every MotionEvent the window dispatches (its
 * callback is wrapped, the activity still gets them all), follows each gesture from the first
 * finger down to the last finger up, and hands one touch event per gesture to the handler: a tap,
 * long press, scroll, swipe (a fast scroll) or zoom in/out (two fingers spreading or pinching),
 * with its start and end points on the screen, on the screen the app shows.
 */
public class TouchEventTracker {
    public final ViewEventHandler handler;
    public final ScreenTracker screens;
    public final Environment environment;

    public TouchEventTracker(ServiceLocator services, ViewEventHandler handler) {
        this.handler = handler;
        this.screens = (ScreenTracker) services.getService(28);
        this.environment = (Environment) services.getService(7);
    }

    /** Starts following the touches on the activity's window. */
    public void attach(Activity activity) {
        final Window window = activity.getWindow();
        final Window.Callback original = window.getCallback();
        // One Gesture per attached window; its fields carry state from the down event to the up
        // event.
        final Gesture gesture = new Gesture(window.getDecorView());
        // Only dispatchTouchEvent is inspected, and it is recorded before forwarding, so the
        // gesture sees the touch whatever the activity then does with it; every other
        // Window.Callback method passes straight through.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, (proxy, method, args) -> {
                    if ("dispatchTouchEvent".equals(method.getName())) {
                        gesture.onMotion((MotionEvent) args[0]);
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper, so the caller gets the original
                        // callback's own exception rather than an InvocationTargetException.
                        throw e.getCause();
                    }
                }));
    }

    /** One gesture on a window, from first down to last up. */
    public class Gesture {
        public final View root;
        public final int touchSlop;
        public final int minFlingVelocity;
        public float downX, downY, lastX, lastY;
        public long downTime;
        public float startSpan, lastSpan;
        public boolean multiTouch;

        public Gesture(View root) {
            this.root = root;
            ViewConfiguration configuration = ViewConfiguration.get(root.getContext());
            touchSlop = configuration.getScaledTouchSlop();
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        }

        public void onMotion(MotionEvent e) {
            // Other actions, such as a second finger lifting or a cancel, are ignored, so a
            // cancelled gesture reports nothing and its state is overwritten by the next down.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = e.getRawX();
                    downY = lastY = e.getRawY();
                    downTime = e.getEventTime();
                    // A new gesture clears the two-finger flag; the spans keep their old values
                    // but are read only once a second finger sets the flag again.
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    multiTouch = true;
                    // The span is taken when the second finger lands; at least two pointers are
                    // present then, so indices 0 and 1 are valid.
                    startSpan = lastSpan = span(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    lastX = e.getRawX();
                    lastY = e.getRawY();
                    // The pointer-count check keeps span from reading index 1 once only one finger
                    // remains.
                    if (multiTouch && e.getPointerCount() > 1) {
                        lastSpan = span(e);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    lastX = e.getRawX();
                    lastY = e.getRawY();
                    // The duration uses the events' own clock from down to up, while the reported
                    // time is wall-clock time at the moment of lifting.
                    onGesture(classify(e.getEventTime() - downTime), System.currentTimeMillis());
                    break;
                default:
                    break;
            }
        }

        public float span(MotionEvent e) {
            // Measures the distance between the first two pointers in the view's coordinates,
            // unlike the raw screen points kept for one finger.
            return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
        }

        /** What the gesture was, from how far and fast the finger went, or how two fingers moved. */
        public GestureType classify(long durationMs) {
            if (multiTouch) {
                // Two-finger gestures ignore movement: an equal or growing span is ZoomIn, and a
                // shrinking span is ZoomOut.
                return lastSpan >= startSpan ? GestureType.ZoomIn : GestureType.ZoomOut;
            }
            double distance = Math.hypot(lastX - downX, lastY - downY);
            // Within the slop the finger counts as still; holding for at least the system
            // long-press timeout makes it a LongPress.
            if (distance <= touchSlop) {
                return durationMs >= ViewConfiguration.getLongPressTimeout() ? GestureType.LongPress : GestureType.Tap;
            }
            // Speed is in pixels per second, and Math.max avoids division by zero. For example,
            // 300 px in 150 ms is 2000 px/s, which is a Swipe when the scaled minimum fling
            // velocity is at most that.
            return distance * 1000 / Math.max(1L, durationMs) >= minFlingVelocity ? GestureType.Swipe : GestureType.Scroll;
        }

        public void onGesture(GestureType type, long timestamp) {
            boolean inPlace = type == GestureType.Tap || type == GestureType.LongPress;
            // Tap and LongPress start at the lift point, with the down point as adjusted and the
            // tap flag set; other types start at the down point.
            TouchPoint start = new TouchPoint(inPlace ? lastX : downX, inPlace ? lastY : downY, downX, downY, inPlace);
            TouchPoint end = new TouchPoint(lastX, lastY);
            UserActionEvent event = new UserActionEvent(type.name(), start, end, type, root);
            event.setTime(timestamp);
            ScreenTracker.ScreenNamesState screen = screens.getScreenNamesState();
            event.setScreenRef(screen);
            event.setContextInfo(environment.getScreenInfo(screen));
            handler.onUserAction(InputEventType.EventType.Touch, event);
        }
    }
}
