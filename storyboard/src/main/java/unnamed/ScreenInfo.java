/*
 * Holds one screen's masking configuration and decides for each view whether and why it is masked.
 * resolve checks the rule lists in a fixed order: run-time views, then unmask, encrypt and mask
 * rules. The first matching ViewData supplies the ViewInfo; only when none matches does the
 * numeric level decide by view class. reset clears the configured rules but keeps addedViews,
 * while ScreenInfoBuilder and ScreenInfoMerger fill the public fields directly.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Masking rules of a screen. A masking mode is a level from 0 (nothing masked) to 5 (everything
 * masked); configurations name it.
 */
public class ScreenInfo {
    /** Mode names by level. */
    public static final Map<Integer, String> TYPE_NAMES = new HashMap<>();
    /** Mode levels by name. */
    public static final Map<String, Integer> MASKING_MODES = new HashMap<>();
    /** How a masked region is drawn: filled (0, the default) or blurred (1). */
    public static final Map<String, Integer> MASK_STRATEGIES = new HashMap<>();

    static {
        // Levels are the array positions, so the two maps are inverses: "text" maps to 3 and 3
        // maps to "text". Reordering the array would change every level.
        String[] names = {"none", "sensitive", "input", "text", "media", "all"};
        for (int level = 0; level < names.length; level++) {
            TYPE_NAMES.put(level, names[level]);
            MASKING_MODES.put(names[level], level);
        }
        MASK_STRATEGIES.put("fill", 0);
        MASK_STRATEGIES.put("blur", 1);
    }

    /**
     * These match the positions in the names array above.
     */
    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_SENSITIVE = 1;
    public static final int LEVEL_INPUT = 2;
    public static final int LEVEL_TEXT = 3;
    public static final int LEVEL_MEDIA = 4;
    public static final int LEVEL_ALL = 5;

    public final String name;
    /**
     * Not range-checked here; resolve caps it at 5 only when it builds the reason name.
     */
    public int level;
    public int maskStrategy;
    /**
     * resolve consults these three lists in the order unmask, encrypt, mask.
     */
    public final List<ViewData> unmaskViews = new ArrayList<>();
    public final List<ViewData> maskViews = new ArrayList<>();
    public final List<ViewData> encryptViews = new ArrayList<>();
    /** Views hidden or unmasked at run time; they outlive reset(). */
    public final List<ViewData> addedViews = new CopyOnWriteArrayList<>();
    public boolean excludeOnSwipe;
    /**
     * A set, so repeated gestures collapse into one entry.
     */
    public final Set<GestureType> excludeSnapshotActions = new HashSet<>();
    public boolean resolveOverMasking;
    /**
     * Default 0.3, which reset restores.
     */
    public double reduceOverMaskingRatio = 0.3;
    public boolean cleanCachedDrawing;
    public boolean avoidDrawingCachedBitmaps;

    public ScreenInfo(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /** A null level leaves the level unchanged. */
    public void setLevel(Integer level) {
        if (level != null) {
            this.level = level;
        }
    }

    /** Drops the rules from the configuration; views added at run time stay. */
    public void reset() {
        // Name and level stay; the other configured fields return to the defaults a new ScreenInfo
        // has.
        unmaskViews.clear();
        maskViews.clear();
        encryptViews.clear();
        excludeOnSwipe = false;
        excludeSnapshotActions.clear();
        resolveOverMasking = false;
        reduceOverMaskingRatio = 0.3;
        cleanCachedDrawing = false;
        avoidDrawingCachedBitmaps = false;
        maskStrategy = 0;
    }

    /** The rule layers a rebuilt screen keeps: this screen's views added at run time. */
    public List<ScreenInfo> getRules() {
        // Returns this object in a one-element immutable list; ScreenInfoBuilder.withExistingRules
        // copies its addedViews from it.
        return Collections.singletonList(this);
    }

    /** A rule (a view hidden or unmasked at run time) that takes precedence over the configuration. */
    public void addView(ViewData view) {
        // Inserting at the front makes the newest run-time rule win, because resolve returns the
        // first match. The copy-on-write list lets resolve iterate over a snapshot while another
        // thread adds.
        addedViews.add(0, view);
    }

    public int getMaskingMode() {
        return level;
    }

    /** How masked regions are drawn: 0 filled, 1 blurred. */
    public int getMaskingLevel() {
        return maskStrategy;
    }

    public boolean isEncryptionEnabled() {
        // Any encrypt rule turns this on for the whole screen, whether or not a view matches it.
        return !encryptViews.isEmpty();
    }

    /** A screen masked whole, which is not captured at all. */
    public boolean isSensitive() {
        return level >= LEVEL_ALL;
    }

    public boolean isSecureScreen() {
        return isSensitive();
    }

    public boolean hasSecureWindow() {
        return isEncryptionEnabled();
    }

    public Collection<GestureType> getExcludeSnapshotActions() {
        return excludeSnapshotActions;
    }

    public boolean isExcludeOnSwipe() {
        return excludeOnSwipe;
    }

    /** Whether views with masked texts are still drawn (with their texts replaced). */
    public boolean isShowView() {
        // True for levels 0 to 3 and false for 4 and 5, the inverse of isViewMaskingMode.
        return level < LEVEL_MEDIA;
    }

    public boolean isDrawingCacheDisabled() {
        return cleanCachedDrawing || avoidDrawingCachedBitmaps;
    }

    /** Whether masked rects covered by an opaque view are dropped (and reported). */
    public boolean isOverlapCheckEnabled() {
        return resolveOverMasking;
    }

    /** The share of the screen a view must cover to hide the masked rects under it. */
    public double getMinAreaRatio() {
        return reduceOverMaskingRatio;
    }

    /** Whole views are masked (media and all levels) rather than the texts drawn. */
    public boolean isViewMaskingMode() {
        return level >= LEVEL_MEDIA;
    }

    /** Masked regions are blurred, which works on whole views. */
    public boolean isAlternateMaskingMode() {
        return maskStrategy == 1;
    }

    /** The options of a live view, from its attributes and its selector. */
    public ViewInfo getViewFlags(View view, String selector, boolean includeGroup) {
        // The live view is described as ViewData so that it takes the same resolve path as a
        // described view; ViewUtils.isSensitive supplies the password flag.
        ViewData data = MaskingRulesManager.createViewData(view, selector, MaskingRulesManager.TAG_VIEW_FLAGS, includeGroup, false);
        return resolve(data, view.getClass(), ViewUtils.isSensitive(view));
    }

    /** The options of a view described by data, of class viewClass. */
    public ViewInfo getClassFlags(ViewData data, Class viewClass) {
        String inputType = data.inputType;
        // Without a live view, a password field is recognised only by an input type containing
        // "password" in any case; a null input type counts as no password.
        boolean password = inputType != null && inputType.toLowerCase().contains("password");
        return resolve(data, viewClass, password);
    }

    /**
     * Rules first (run-time views, then unmask, encrypt and mask rules of the configuration), then
     * the level: 1 masks password fields, 2 all input fields, 3 texts too (replaced on the canvas),
     * 4 images too, 5 everything.
     */
    public final ViewInfo resolve(ViewData data, Class viewClass, boolean password) {
        // A run-time rule is returned as it stands, with no mask reason added.
        for (ViewData rule : addedViews) {
            if (rule.matches(data, viewClass)) {
                return rule.getFlags();
            }
        }
        // Unmask is checked first, so a view that matches both an unmask rule and a mask rule
        // stays unmasked.
        ViewInfo ruleFlags = match(unmaskViews, data, viewClass, "unmask_views");
        if (ruleFlags == null) {
            ruleFlags = match(encryptViews, data, viewClass, "encrypt_views");
        }
        if (ruleFlags == null) {
            ruleFlags = match(maskViews, data, viewClass, "mask_views");
        }
        if (ruleFlags != null) {
            return ruleFlags;
        }
        // A null class matches none of these, so only level 5 or the password flag can mask it. An
        // EditText is also a TextView, so at level 3 it counts as both text and input.
        boolean isText = viewClass != null && TextView.class.isAssignableFrom(viewClass);
        boolean isInput = viewClass != null && EditText.class.isAssignableFrom(viewClass);
        boolean isImage = viewClass != null && ImageView.class.isAssignableFrom(viewClass);
        // Example: at level 3 a TextView is masked but an ImageView is not; at level 2 an EditText
        // is masked as input while a plain TextView is not.
        boolean masked = level >= LEVEL_ALL
                || level >= LEVEL_MEDIA && isImage
                || level >= LEVEL_TEXT && isText
                || level >= LEVEL_INPUT && isInput
                || level >= LEVEL_SENSITIVE && password;
        if (!masked) {
            return ViewInfo.builder().setMasked(false).build();
        }
        // Below level 4 a text is flagged for replacement on the canvas, so the view is still
        // drawn. The level in the reason is capped at 5, so a larger value still reads "all".
        return ViewInfo.builder().setLevelMask(true).setCanvasTags(isText && level < LEVEL_MEDIA)
                .setMaskReason("level:" + TYPE_NAMES.get(Math.min(level, LEVEL_ALL))).build();
    }

    /**
     * Returns the first matching rule's flags and adds the list name as the reason only when the
     * rule set none. null means no match, which tells resolve to try the next list.
     */
    public static ViewInfo match(Collection<ViewData> rules, ViewData data, Class viewClass, String reason) {
        for (ViewData rule : rules) {
            if (rule.matches(data, viewClass)) {
                ViewInfo flags = rule.getFlags();
                return flags.getMaskReason() != null ? flags : ViewInfo.builder(flags).setMaskReason(reason).build();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Shows rule counts rather than contents.
        return "ScreenInfo{" + name + ", level=" + level + ", mask=" + maskViews.size() + ", unmask=" + unmaskViews.size()
                + ", encrypt=" + encryptViews.size() + ", added=" + addedViews.size() + '}';
    }
}
