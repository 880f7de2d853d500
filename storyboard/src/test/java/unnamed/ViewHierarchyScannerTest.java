/*
 * Builds a column of a framed password field, a plain label and a TimePicker, then runs
 * ViewHierarchyScanner over the decor view to see which views it collects. scan builds new masking
 * rules and screen info for the "Activity" screen on each call and hands them to the scanner. It
 * then walks the hierarchy with ViewTraversal and copies the scanner's collected list. The frame
 * lets a test place a second view over the password field in the same spot, to check how a
 * covering view affects collection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewHierarchyScannerTest {
    private Activity activity;
    private EditText password;
    private FrameLayout frame;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        frame = new FrameLayout(activity);
        password = new EditText(activity);
        // TYPE_TEXT_VARIATION_PASSWORD makes this the sensitive view expected first in the scan.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setContentDescription("pin");
        // Height 100 is the value the collected element's loc.h must report.
        frame.addView(password, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        column.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        TextView label = new TextView(activity);
        label.setText("Amount");
        column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        column.addView(new TimePicker(activity));
        activity.setContentView(column);
        // Layout has to run before scanning so that positions and sizes are set.
        ShadowLooper.idleMainLooper();
    }

    private List<ViewElementInfo> scan() {
        // Masking rules and screen info are rebuilt on each scan from the activity as it stands.
        MaskingRulesManager rules = new MaskingRulesManager(activity, new ViewTraversal(true), 2);
        ScreenInfo screen = rules.getScreenInfo(new ScreenTracker.ScreenNamesState(null, null, "Activity"));
        ViewHierarchyScanner scanner = new ViewHierarchyScanner(rules, activity.getResources().getDisplayMetrics(), null, screen);
        new ViewTraversal().traverse(activity.getWindow().getDecorView(), scanner);
        // Copied so the test reads a list separate from the scanner's own collection.
        return new ArrayList<>(scanner.collected);
    }

    /** A clickmap's view elements: sensitive views and the views inside a time picker, with their properties. */
    @Test
    public void collectsSensitiveAndPickerViews() throws Exception {
        List<ViewElementInfo> collected = scan();

        JSONObject first = collected.get(0).toJsonObject();
        assertEquals("EditText", first.getString("className"));
        assertEquals("textPassword", first.getString("inputType"));
        assertEquals("pin", first.getString("accLabel"));
        // loc.h equals the 100px height given to the field in setUp.
        assertEquals(100, first.getJSONObject("loc").getInt("h"));
        assertTrue(collected.size() > 1);
        // Every element after the password field must belong to the TimePicker, checked by its
        // selector.
        for (ViewElementInfo info : collected.subList(1, collected.size())) {
            assertTrue(info.selector, info.selector.contains("TimePicker"));
        }
        // The plain label "Amount" is neither sensitive nor inside a picker, so it is never
        // collected.
        for (ViewElementInfo info : collected) {
            assertFalse("Amount".equals(info.getText()));
        }
    }

    /** An opaque view drawn over a collected view drops it. */
    @Test
    public void dropsViewsCoveredByAnOpaqueView() {
        View cover = new View(activity);
        // A solid background makes the cover opaque.
        cover.setBackgroundColor(Color.WHITE);
        // Added after the field, in the same frame and at the same size, so it is drawn over the
        // field.
        frame.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        // Layout runs again so the cover has bounds before scanning.
        ShadowLooper.idleMainLooper();

        for (ViewElementInfo info : scan()) {
            assertFalse("EditText".equals(info.className));
        }
    }

    /** A view without a background drawn over a collected view leaves it collected. */
    @Test
    public void keepsViewsUnderATransparentView() {
        // A bare FrameLayout has no background, so it covers the field without hiding it.
        frame.addView(new FrameLayout(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        ShadowLooper.idleMainLooper();

        assertEquals("EditText", scan().get(0).className);
    }
}
