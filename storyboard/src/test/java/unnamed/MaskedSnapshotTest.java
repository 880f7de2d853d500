/*
 * Builds an activity with two text rows, one to be hidden and one labelled "shown", and checks how
 * masking rules from a parsed configuration decide which views a traversal reports and how a
 * painter then treats them. setUp lays out the views and then takes the window element that every
 * test traverses and draws. configure turns an android section into the screen info for the
 * "Activity" screen, and that info must exist before any traversal. find looks up the result entry
 * for a given view. Each test traverses the window, checks the two views in the result, then
 * drives a painter built for that case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MaskedSnapshotTest {
    private Activity activity;
    private TextView secret;
    private TextView shown;
    private MaskingRulesManager rules;
    private ViewMaskingHelper masker;
    private ViewElement window;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContextHolder.setAppContext(activity.getApplication());
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        secret = new TextView(activity);
        secret.setText("Secret");
        shown = new TextView(activity);
        shown.setText("Shown");
        shown.setContentDescription("shown");
        // Both rows get a fixed height of 60, so each has a non-empty area once the layout pass
        // has run.
        column.addView(secret, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        column.addView(shown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        activity.setContentView(column);
        // Runs the pending main-thread work so the layout pass completes and the views have sizes
        // before the window element is taken and measured.
        ShadowLooper.idleMainLooper();
        rules = new MaskingRulesManager(activity, new ViewTraversal(true), 3);
        masker = new ViewMaskingHelper(new ViewTraversal(), rules, new HashMap(), (name, data) -> { });
        // The window element wraps the activity's current root view; its view is what the tests
        // traverse, and its width and height size the first painter.
        window = new ActivityContext(new RootViewFinder()).getCurrentViewElement();
    }

    private ScreenInfo configure(String android) throws JSONException {
        // Wraps the given section in the sensitiveData envelope the parser expects, so tests pass
        // only the inner android object.
        rules.onConfig(ConfigManager.getInstance().parseConfig("{\"sensitiveData\":{\"android\":" + android + "}}"));
        // Only the third name in the state is set, and it matches the screen name "Activity" used
        // in every configuration here.
        return rules.getScreenInfo(new ScreenTracker.ScreenNamesState(null, null, "Activity"));
    }

    /**
     * Compares each entry's stored view hash with the view's hash code; null means the view was
     * not reported, which the tests use to show that a view was left unmasked.
     */
    private static SensitiveView find(Iterable views, View view) {
        for (Object o : views) {
            if (((SensitiveView) o).getViewHash() == view.hashCode()) {
                return (SensitiveView) o;
            }
        }
        return null;
    }

    /** Text mode with asterisks: masked texts are replaced on the canvas, unmasked ones drawn as they are. */
    @Test
    public void maskedTextsDrawnAsAsterisks() throws JSONException {
        // The unmask rule matches the content description "shown", so in text mode only the
        // "Secret" row stays masked.
        ScreenInfo screen = configure("{\"mode\":\"text\",\"screens\":[{\"name\":\"Activity\",\"unmask_views\":[{\"accLabel\":\"shown\"}]}]}");
        ViewMaskingHelper.MaskingResult result = masker.traverseMasking(window.getView(), screen, false, false);

        SensitiveView masked = find(result.getCanvasRects(), secret);
        // In text mode a masked view's key is its text, which is hashed below so the painter can
        // tell which text to replace.
        assertEquals("Secret", masked.getKey());
        assertNull(find(result.getCanvasRects(), shown));
        assertNull(result.getLastFailedClass());

        Map<byte[], Object> keys = new HashMap<>();
        // The painter gets the hashed text mapped to the rule that masked it.
        keys.put(ViewUtils.hashKey(masked.getKey().toCharArray()), masked.getRule());
        Drawing.Painter painter = new Drawing().createPainter(window.getView().getWidth(), window.getView().getHeight(), 1, 2, true, false);
        painter.setAsteriskViews(keys, true);
        window.draw(painter, new CounterStore());
        // The draw info counts one text replaced with asterisks while the window is drawn.
        assertEquals(1, painter.getDrawInfo().get("maskedTexts"));
        assertEquals(1, painter.getDrawInfo().get("views"));
    }

    /** Encryption: an encrypted view is covered whole in the snapshot and keeps its text for the event. */
    @Test
    public void encryptedViewCoveredAndKeptForTheEvent() throws JSONException {
        // Right, vertically centred gravity gives the element info an alignment to report as
        // "right".
        secret.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The encrypt_views entry matches the view by its text, and the next assertion shows it
        // turns on encryption for the screen.
        ScreenInfo screen = configure("{\"mode\":\"sensitive\",\"screens\":[{\"name\":\"Activity\",\"encrypt_views\":[{\"text\":\"Secret\"}]}]}");
        assertTrue(screen.isEncryptionEnabled());
        ViewMaskingHelper.MaskingResult result = masker.traverseMaskingViewTree(window.getView(), screen, false, false);

        SensitiveView encrypted = find(result.getSensitiveRects(), secret);
        // An encrypted view has no key, unlike a text-masked one; its text stays in the element
        // info for the event instead.
        assertNull(encrypted.getKey());
        assertTrue(encrypted.getRule().isEncrypted());
        assertEquals("Secret", encrypted.toElementInfo().getText());
        assertEquals("right", encrypted.toElementInfo().alignment);
        assertNull(find(result.getSensitiveRects(), shown));

        // A fixed painter size is enough here because only the count of masked rectangles is
        // checked.
        Drawing.Painter painter = new Drawing().createPainter(320, 480, 0, 1, false, false);
        List<Object> targets = new ArrayList<>();
        targets.add(encrypted.getTarget());
        // The encrypted view's target is covered as a single rectangle, counted under
        // "maskedRects".
        painter.maskViews(targets, false, 0, 0);
        assertEquals(1, painter.getDrawInfo().get("maskedRects"));
        // The same view also appears when sensitive rectangles are collected by key for this
        // window.
        assertFalse(masker.collectSensitiveRectsByKey(screen, window.getView(), false, window.hashCode()).isEmpty());
    }
}
