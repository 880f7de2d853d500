/*
 * Copies base's name and level into a fresh ScreenInfo, applies base itself as the first layer,
 * and lets withFragmentRules apply each fragment in order. Rule lists are prepended, so resolve
 * checks the last layer's rules first. Boolean options can only turn on, and a strategy of 0 or a
 * level that isValidScreenMode rejects leaves the earlier value.
 */
package unnamed;

import java.util.List;

/**
 * Merges masking rule layers into the rules of one screen state: each later layer adds its rules
 * in front of the earlier ones and replaces the level when it sets one (1 to 5).
 */
public class ScreenInfoMerger {
    public final ScreenInfo merged;

    public ScreenInfoMerger(ScreenInfo base) {
        // The level is set here, so a base level that fails isValidScreenMode is still kept.
        merged = new ScreenInfo(base.name, base.level);
        overrideWith(base);
    }

    /** A null layer changes nothing. */
    public ScreenInfoMerger overrideWith(ScreenInfo layer) {
        if (layer == null) {
            return this;
        }
        if (MaskingRulesManager.isValidScreenMode(layer.level)) {
            merged.level = layer.level;
        }
        // Example: base mask rules [A] and a fragment's [B] give [B, A], so B is matched first.
        merged.addedViews.addAll(0, layer.addedViews);
        merged.unmaskViews.addAll(0, layer.unmaskViews);
        merged.maskViews.addAll(0, layer.maskViews);
        merged.encryptViews.addAll(0, layer.encryptViews);
        merged.excludeSnapshotActions.addAll(layer.excludeSnapshotActions);
        merged.excludeOnSwipe |= layer.excludeOnSwipe;
        merged.cleanCachedDrawing |= layer.cleanCachedDrawing;
        merged.avoidDrawingCachedBitmaps |= layer.avoidDrawingCachedBitmaps;
        // The ratio is taken only from a layer that turns the overlap check on, so a later layer
        // without it keeps the earlier ratio.
        if (layer.resolveOverMasking) {
            merged.resolveOverMasking = true;
            merged.reduceOverMaskingRatio = layer.reduceOverMaskingRatio;
        }
        if (layer.maskStrategy != 0) {
            merged.maskStrategy = layer.maskStrategy;
        }
        return this;
    }

    public ScreenInfoMerger withFragmentRules(List<ScreenInfo> fragments) {
        if (fragments != null) {
            for (ScreenInfo fragment : fragments) {
                overrideWith(fragment);
            }
        }
        return this;
    }

    public ScreenInfo build() {
        // Returns the same object every time; later overrideWith calls still change it.
        return merged;
    }
}
