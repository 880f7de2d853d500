/*
 * Fills a fresh ScreenInfo through chained setters that write straight into it, while the level is
 * kept on the builder and copied over only in build. build returns the same instance every time,
 * so a setter called afterwards changes a ScreenInfo that is already built.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds a screen's masking rules from its configuration entry.
 */
public class ScreenInfoBuilder {
    public final String name;
    public int level;
    public final ScreenInfo info;

    public ScreenInfoBuilder(String name) {
        this.name = name;
        // Starts at level 0; build overwrites that with this builder's level field, which only
        // direct assignment changes.
        this.info = new ScreenInfo(name, 0);
    }

    public ScreenInfoBuilder withUnmaskViews(Collection<ViewData> views) {
        info.unmaskViews.addAll(ViewData.orEmpty(views));
        return this;
    }

    public ScreenInfoBuilder withMaskViews(Collection<ViewData> views) {
        info.maskViews.addAll(ViewData.orEmpty(views));
        return this;
    }

    public ScreenInfoBuilder withEncryptViews(Collection<ViewData> views) {
        info.encryptViews.addAll(ViewData.orEmpty(views));
        return this;
    }

    public ScreenInfoBuilder excludeOnSwipe(boolean excludeOnSwipe) {
        info.excludeOnSwipe = excludeOnSwipe;
        return this;
    }

    public ScreenInfoBuilder excludeSnapshotOnActions(Set<GestureType> actions) {
        // A null set adds nothing, and repeated calls accumulate.
        if (actions != null) {
            info.excludeSnapshotActions.addAll(actions);
        }
        return this;
    }

    /** Keeps the views added at run time to the earlier rules of this screen. */
    public ScreenInfoBuilder withExistingRules(List<ScreenInfo> rules) {
        if (rules != null) {
            for (ScreenInfo rule : rules) {
                // Only addedViews are copied from each earlier layer, in list order; their
                // configured lists, level and flags are not carried over.
                info.addedViews.addAll(rule.addedViews);
            }
        }
        return this;
    }

    public ScreenInfoBuilder maskStrategy(int strategy) {
        // 0 fills masked regions and 1 blurs them; other values are stored unchecked.
        info.maskStrategy = strategy;
        return this;
    }

    public ScreenInfoBuilder resolveOverMasking(boolean resolveOverMasking) {
        info.resolveOverMasking = resolveOverMasking;
        return this;
    }

    public ScreenInfoBuilder reduceOverMaskingRatio(double ratio) {
        info.reduceOverMaskingRatio = ratio;
        return this;
    }

    public ScreenInfoBuilder cleanCachedDrawing(boolean clean) {
        info.cleanCachedDrawing = clean;
        return this;
    }

    public ScreenInfoBuilder avoidDrawingCachedBitmaps(boolean avoid) {
        info.avoidDrawingCachedBitmaps = avoid;
        return this;
    }

    public ScreenInfo build() {
        // The level is applied here, so it overrides whatever the ScreenInfo held before.
        info.level = level;
        return info;
    }
}
