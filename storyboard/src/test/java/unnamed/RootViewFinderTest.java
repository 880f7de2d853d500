/*
 * Shows RootViewFinder listing window roots in stacking order, and ActivityContext building on it
 * to report the current activity, the top root view and whether a floating window is on top. The
 * dialog must be shown and the main looper idled before the finder runs, and idled again after
 * dismissal, so that the window change is visible.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RootViewFinderTest {

    /** The windows of the activity and of a dialog over it are found in order, and the dialog is the current float window. */
    @Test
    public void findsTheWindowsOfActivityAndDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        dialog.show();
        ShadowLooper.idleMainLooper();

        RootViewFinder finder = new RootViewFinder();
        // source.load supplies the finder's raw input; a null input throws RootViewException
        // instead of giving an empty list.
        List<Object> roots = finder.findRootViews(finder.source.load());
        assertEquals(Arrays.asList(activity.getWindow(), dialog.getWindow()), roots);
        assertThrows(RootViewException.class, () -> finder.findRootViews(null));

        ActivityContext context = new ActivityContext(finder);
        List<String> types = new ArrayList<>();
        // Each element is typed Activity or Dialog, in the same order as the roots.
        for (ViewElement element : context.getViewElements()) {
            types.add(element.getType());
        }
        assertEquals(Arrays.asList("Activity", "Dialog"), types);
        assertSame(activity, context.getCurrentActivity());
        // The root view is the top window's decor view: the dialog's while it shows, the
        // activity's after dismissal.
        assertSame(dialog.getWindow().getDecorView(), context.getRootView());
        assertTrue(context.isCurrentFloatWindow());

        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertSame(activity.getWindow().getDecorView(), context.getRootView());
        assertFalse(context.isCurrentFloatWindow());
    }
}
