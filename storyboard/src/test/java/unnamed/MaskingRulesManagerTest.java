/*
 * Lays out a form of six views: a password field, a plain field, a label, a total with a system
 * id, an image and a view with a content description. It then checks how the rules manager
 * resolves each view's masking, both from configuration and from calls made at run time. configure
 * passes an android section to onConfig, screen builds the state given to getScreenInfo, and
 * masked resolves one view against a screen info. Configuration has to be applied before
 * getScreenInfo is called. Views hidden or unmasked at run time keep that state through later
 * configurations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskingRulesManagerTest {
    private Activity activity;
    private MaskingRulesManager rules;
    private LinearLayout form;
    private EditText password;
    private EditText name;
    private TextView label;
    private TextView total;
    private ImageView photo;
    private View secret;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        form = new LinearLayout(activity);
        password = new EditText(activity);
        // The password variation is set, though the first test shows that input mode masks both
        // edit texts.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name = new EditText(activity);
        label = new TextView(activity);
        label.setText("Name");
        total = new TextView(activity);
        // A system id gives the unmask rule "android:id/text1" something to match.
        total.setId(android.R.id.text1);
        total.setText("42.00");
        photo = new ImageView(activity);
        secret = new View(activity);
        // The global accLabel rule matches this content description on every screen.
        secret.setContentDescription("secret");
        for (View v : new View[] {password, name, label, total, photo, secret}) {
            form.addView(v);
        }
        activity.setContentView(form);
        rules = new MaskingRulesManager(activity, new ViewTraversal(true), 1);
    }

    private void configure(String android) throws JSONException {
        rules.onConfig(ConfigManager.getInstance().parseConfig("{\"sensitiveData\":{\"android\":" + android + "}}"));
    }

    private static ScreenTracker.ScreenNamesState screen(String screenName) {
        // The screen name goes first and "Activity" third; the snapshot test passes null as the
        // first.
        return new ScreenTracker.ScreenNamesState(screenName, null, "Activity");
    }

    private boolean masked(ScreenInfo info, View view) {
        // The second element of the returned pair holds the resolved view info; the first refers
        // to the view whose rule applied, as the second test checks.
        return rules.resolveViewInfo(view, info, null).second.isMasked();
    }

    /** The app's mode, global rules and a screen's own mode and mask/unmask views from sensitiveData.android. */
    @Test
    public void rulesFromConfigurationPerScreen() throws JSONException {
        configure("{\"mode\":\"input\",\"global\":{\"mask_views\":[{\"accLabel\":\"secret\"}]},"
                + "\"screens\":[{\"name\":\"Checkout\",\"mode\":\"text\",\"mask_views\":[{\"className\":\"ImageView\"}],"
                + "\"unmask_views\":[{\"id\":\"android:id/text1\"}]}]}");

        // "Cart" has no entry of its own, so only the app mode "input" and the global rule apply:
        // edit texts and the described view are masked, the label and the image are not.
        ScreenInfo other = rules.getScreenInfo(screen("Cart"));
        assertTrue(masked(other, password));
        assertTrue(masked(other, name));
        assertFalse(masked(other, label));
        assertFalse(masked(other, photo));
        assertTrue(masked(other, secret));
        // A screen without its own entry reports level 2.
        assertEquals(2, rules.getScreenLevel(screen("Cart")));

        // The leading space and lower case still select the "Checkout" entry, so screen names are
        // matched after trimming and without regard to case.
        ScreenInfo checkout = rules.getScreenInfo(screen(" checkout"));
        // The screen's text mode masks the label, and its className rule masks the image.
        assertTrue(masked(checkout, label));
        assertTrue(masked(checkout, photo));
        // The unmask rule by id wins over text mode for the total.
        assertFalse(masked(checkout, total));
        assertEquals(3, checkout.getMaskingMode());
    }

    /** A view hidden or unmasked at run time (setViewAsSensitive, disableViewHiding) keeps that over a new configuration. */
    @Test
    public void viewsHiddenOrUnmaskedAtRunTime() throws JSONException {
        configure("{\"mode\":\"input\"}");
        // Hidden with a center touch mode before the next configuration arrives.
        rules.hideView(label, ViewInfo.builder().setTouchMode(ViewInfo.TouchMode.CENTER).build());
        rules.unMaskView(name, null);
        // This configuration replaces the previous one, yet the run-time entries must survive it.
        configure("{\"mode\":\"input\",\"screens\":[{\"name\":\"Cart\"}]}");

        ScreenInfo info = rules.getScreenInfo(screen("Cart"));
        assertTrue(masked(info, label));
        // The touch mode given to hideView is carried into the resolved info.
        assertEquals(ViewInfo.TouchMode.CENTER, rules.resolveViewInfo(label, info, null).second.getTouchSensitivity());
        assertFalse(masked(info, name));
        assertTrue(masked(info, password));

        // Hiding the parent hides its children: the photo resolves to the layout's rule and is
        // masked.
        rules.hideView(form, ViewInfo.builder().build());
        info = rules.getScreenInfo(screen("Cart"));
        assertSame(form, rules.resolveViewInfo(photo, info, null).first.get());
        assertTrue(masked(info, photo));
    }
}
