/*
 * Runs ViewInfoProcessor over dialog windows and input fields, using the services from
 * TestDoubles. The masking rules under 7 are shared with a ViewMaskingHelper and reconfigured by
 * the tests. Each event comes from alert, which takes the current screen from the screen tracker
 * and its context info from the masking rules at the time of the call. An event built before a
 * config change therefore keeps the old masking setting, which is why the dialog test builds a new
 * event after reconfiguring.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ViewInfoProcessorTest {
    private Activity activity;
    private ServiceLocator services;
    private ViewInfoProcessor processor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setAppContext(activity.getApplication());
        services = TestDoubles.services(activity);
        // The masking helper reads the same Environment under 7 that the tests reconfigure, with
        // an empty map and null for its other inputs.
        processor = new ViewInfoProcessor(services, new ViewTraversal(true), new ViewTraversal(),
                new ViewMaskingHelper(new ViewTraversal(), (Environment) services.getService(7), new HashMap(), null), false, false);
    }

    /** A dialog's view info carries its title and message (a title under text masking as asterisks); a dialog showing nothing is refused. */
    @Test
    public void dialogTitleAndMessage() throws Exception {
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove item?").setMessage("It goes for good").create();
        dialog.show();
        ShadowLooper.idleMainLooper();
        // No config has been sent yet, so the title is masked.
        UserActionEvent hidden = alert(dialog.getWindow().getDecorView());
        processor.process(InputEventType.EventType.Dialog, hidden, new AnimationSegmentTracker());
        // Five asterisks are expected although "Remove item?" has twelve characters.
        assertEquals("*****", hidden.getSessionInfo().text.toString());

        ((ActivityLifecycleListener) services.getService(7)).onConfig(
                ConfigManager.getInstance().parseConfig("{\"sensitiveData\":{\"android\":{\"mode\":\"input\"}}}"));
        // Built after the input-mode config so that its context info reflects it.
        UserActionEvent event = alert(dialog.getWindow().getDecorView());
        processor.process(InputEventType.EventType.Dialog, event, new AnimationSegmentTracker());
        assertEquals("Remove item?", event.getSessionInfo().text.toString());
        // The message is reported as the content description.
        assertEquals("It goes for good", event.getSessionInfo().contentDescription.toString());

        Dialog empty = new Dialog(activity);
        // A dialog whose content is an empty FrameLayout has no title or message to show.
        empty.setContentView(new FrameLayout(activity));
        empty.show();
        ShadowLooper.idleMainLooper();
        // Processing such a dialog throws EventException instead of yielding an empty view info.
        assertThrows(EventException.class, () -> processor.process(InputEventType.EventType.Dialog, alert(empty.getWindow().getDecorView()), new AnimationSegmentTracker()));
    }

    /** With masking off, a PIN field is flagged as a password field, a web text field is not. */
    @Test
    public void flagsPasswordInputTypes() throws Exception {
        ((ActivityLifecycleListener) services.getService(7)).onConfig(
                ConfigManager.getInstance().parseConfig("{\"sensitiveData\":{\"android\":{\"mode\":\"none\"}}}"));
        EditText pin = new EditText(activity);
        // A numeric password variation, as used for PIN fields.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText web = new EditText(activity);
        // A web edit text variation, which carries no password variation.
        web.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        LinearLayout form = new LinearLayout(activity);
        form.addView(pin);
        form.addView(web);
        activity.setContentView(form);

        // The flag asserted is the info's visible field: true for the PIN field and false for the
        // web field.
        assertTrue(processor.createViewInfo(pin, alert(pin), false).visible);
        assertFalse(processor.createViewInfo(web, alert(web), false).visible);
    }

    private UserActionEvent alert(View anchor) {
        // Gesture type Alert, named "dialog" and anchored on the given view.
        UserActionEvent event = new UserActionEvent("dialog", GestureType.Alert, anchor);
        ScreenTracker.ScreenNamesState screen = ((ScreenTracker) services.getService(28)).getScreenNamesState();
        event.setScreenRef(screen);
        // Context info is computed now, from the rules' current config.
        event.setContextInfo(((Environment) services.getService(7)).getScreenInfo(screen));
        return event;
    }
}
