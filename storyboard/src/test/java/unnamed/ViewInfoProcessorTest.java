package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ViewInfoProcessorTest {

    /** A dialog's view info carries its title and message (a title under text masking as asterisks); a dialog showing nothing is refused. */
    @Test
    public void dialogTitleAndMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setAppContext(activity.getApplication());
        ServiceLocator services = TestDoubles.services(activity);
        ViewInfoProcessor processor = new ViewInfoProcessor(services, new ViewTraversal(true), new ViewTraversal(),
                new ViewMaskingHelper(new ViewTraversal(), (Environment) services.getService(7), new HashMap(), null), false, false);

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove item?").setMessage("It goes for good").create();
        dialog.show();
        ShadowLooper.idleMainLooper();
        UserActionEvent hidden = alert(dialog, services);
        processor.process(InputEventType.EventType.Dialog, hidden, new AnimationSegmentTracker());
        assertEquals("*****", hidden.getSessionInfo().text.toString());

        ((ActivityLifecycleListener) services.getService(7)).onConfig(
                ConfigManager.getInstance().parseConfig("{\"sensitiveData\":{\"android\":{\"mode\":\"input\"}}}"));
        UserActionEvent event = alert(dialog, services);
        processor.process(InputEventType.EventType.Dialog, event, new AnimationSegmentTracker());
        assertEquals("Remove item?", event.getSessionInfo().text.toString());
        assertEquals("It goes for good", event.getSessionInfo().contentDescription.toString());

        Dialog empty = new Dialog(activity);
        empty.setContentView(new FrameLayout(activity));
        empty.show();
        ShadowLooper.idleMainLooper();
        assertThrows(EventException.class, () -> processor.process(InputEventType.EventType.Dialog, alert(empty, services), new AnimationSegmentTracker()));
    }

    private static UserActionEvent alert(Dialog dialog, ServiceLocator services) {
        UserActionEvent event = new UserActionEvent("dialog", GestureType.Alert, dialog.getWindow().getDecorView());
        ScreenTracker.ScreenNamesState screen = ((ScreenTracker) services.getService(28)).getScreenNamesState();
        event.setScreenRef(screen);
        event.setContextInfo(((Environment) services.getService(7)).getScreenInfo(screen));
        return event;
    }
}
