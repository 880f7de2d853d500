/*
 * Options are stored as one int of bit flags plus a few fields, fixed once built; only processed
 * changes afterwards. The Builder starts with FLAG_MASKED set, adds flags with OR and clears them
 * with AND NOT. builder(from) copies another ViewInfo's options so a rule can be varied without
 * touching the original. Queries such as isHidden and isPartiallyHidden combine bits rather than
 * storing extra state.
 */
package unnamed;

/**
 * How a view is treated in snapshots and analytics: masked, unmasked by a rule, encrypted,
 * excluded from the snapshot, or left out of analytics, and how its touches are placed. Built with
 * {@link #builder()}; a new builder masks.
 */
public class ViewInfo {
    /** Where a touch on a hidden view is reported: as is, nowhere (NONE) or at the view's centre. */
    public enum TouchMode {
        DEFAULT,
        NONE,
        CENTER
    }

    /**
     * Each flag is its own power of two, so any set of them fits in flags; for example, masked
     * plus encrypted gives 1 | 4 = 5.
     */
    public static final int FLAG_MASKED = 1;
    public static final int FLAG_UNMASKED = 2;
    public static final int FLAG_ENCRYPTED = 4;
    public static final int FLAG_EXCLUDED = 8;
    public static final int FLAG_TAGGED = 16;
    public static final int FLAG_OMIT_ANALYTICS = 32;

    public final int flags;
    public final String group;
    public final TouchMode touchMode;
    public final String alias;
    public final String screenName;
    public final String maskReason;
    /** Masked texts are replaced on the canvas (asterisks) instead of covering the view. */
    public final boolean canvasTags;
    /** Masked because of the screen's level, so a parent's own options take precedence. */
    public final boolean levelMask;
    /** Set once the rule has been applied to a view. */
    public volatile boolean processed;

    /**
     * Copies the builder's current values, so later builder changes don't affect this ViewInfo.
     */
    public ViewInfo(Builder builder) {
        this.flags = builder.flags;
        this.group = builder.group;
        this.touchMode = builder.touchMode;
        this.alias = builder.alias;
        this.screenName = builder.screenName;
        this.maskReason = builder.maskReason;
        this.canvasTags = builder.canvasTags;
        this.levelMask = builder.levelMask;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts from the given options. */
    public static Builder builder(ViewInfo from) {
        Builder builder = new Builder();
        // A null source gives a default builder, which masks.
        if (from != null) {
            builder.flags = from.flags;
            builder.group = from.group;
            builder.touchMode = from.touchMode;
            builder.alias = from.alias;
            builder.screenName = from.screenName;
            builder.maskReason = from.maskReason;
            builder.canvasTags = from.canvasTags;
            builder.levelMask = from.levelMask;
        }
        return builder;
    }

    public final boolean has(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * The raw bits, for callers that test several flags at once.
     */
    public int getVisibilityFlags() {
        return flags;
    }

    public boolean isMasked() {
        return has(FLAG_MASKED);
    }

    public boolean isUnmasked() {
        return has(FLAG_UNMASKED);
    }

    public boolean isEncrypted() {
        return has(FLAG_ENCRYPTED);
    }

    /** Masked and not unmasked: the view's content must not be seen. */
    public boolean isHidden() {
        // Unmasked wins over masked, so flags 3 (both bits) is not hidden. setUnmasked clears the
        // mask bit anyway, so both bits together can only come from set().
        return isMasked() && !isUnmasked();
    }

    public boolean isSensitive() {
        return isHidden();
    }

    /** Whether the view's value is kept, encrypted, rather than dropped. */
    public boolean isSecure() {
        return isEncrypted();
    }

    public boolean isPartiallyHidden() {
        // Needs both bits: a masked and encrypted view (flags 5) qualifies, but an encrypted view
        // whose mask bit was cleared does not.
        return isHidden() && isEncrypted();
    }

    /** Excluded from the snapshot: its region is cut out and nothing inside is drawn. */
    public boolean isExcluded() {
        return has(FLAG_EXCLUDED);
    }

    public boolean isClipped() {
        return isExcluded();
    }

    public boolean isOmitAnalytics() {
        return has(FLAG_OMIT_ANALYTICS);
    }

    /** Left out of analytics, so masking decisions skip it too. */
    public boolean isIgnored() {
        return isOmitAnalytics();
    }

    public boolean isCanvasTagsEnabled() {
        return canvasTags;
    }

    public boolean inheritsParentMask() {
        return levelMask;
    }

    /** Tagged options describe a view fully (class, tag, texts ...) when a ViewData is made of it. */
    public boolean isClassNameIncluded() {
        // All the ...Included queries read the same FLAG_TAGGED bit, so they are all true or all
        // false together.
        return has(FLAG_TAGGED);
    }

    public boolean isTagIncluded() {
        return has(FLAG_TAGGED);
    }

    public boolean isTooltipIncluded() {
        return has(FLAG_TAGGED);
    }

    public boolean isTextIncluded() {
        return has(FLAG_TAGGED);
    }

    public boolean isHintIncluded() {
        return has(FLAG_TAGGED);
    }

    public boolean isInputTypeIncluded() {
        return has(FLAG_TAGGED);
    }

    public boolean isContentDescriptionIncluded() {
        return has(FLAG_TAGGED);
    }

    public TouchMode getTouchSensitivity() {
        return touchMode;
    }

    public String getGroup() {
        return group;
    }

    public String getAlias() {
        return alias;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getMaskReason() {
        return maskReason;
    }

    public void markProcessed() {
        // processed is volatile, so this write is seen by other threads that read it.
        // builder(from) doesn't copy it, so a derived ViewInfo starts unprocessed.
        processed = true;
    }

    @Override
    public String toString() {
        return "ViewInfo{flags=" + flags + ", group=" + group + ", touchMode=" + touchMode + ", reason=" + maskReason + '}';
    }

    public static class Builder {
        /**
         * Defaults to masked, so builder().build() hides a view unless setMasked(false) or
         * setUnmasked() is called.
         */
        public int flags = FLAG_MASKED;
        public String group;
        public TouchMode touchMode = TouchMode.DEFAULT;
        public String alias;
        public String screenName;
        public String maskReason;
        public boolean canvasTags;
        public boolean levelMask;

        public final Builder set(int flag, boolean on) {
            // Example: flags 5 with set(FLAG_MASKED, false) gives 5 & ~1 = 4, and set(FLAG_TAGGED,
            // true) on 4 gives 20.
            flags = on ? flags | flag : flags & ~flag;
            return this;
        }

        public Builder setMasked(boolean masked) {
            return set(FLAG_MASKED, masked);
        }

        /** Unmasked by a rule: shown even where the level would mask it. */
        public Builder setUnmasked() {
            // Also clears the mask bit, so a new builder goes from flags 1 to 2.
            return set(FLAG_UNMASKED, true).set(FLAG_MASKED, false);
        }

        public Builder setEncrypted() {
            // Also sets the mask bit, so a new builder goes from 1 to 5; a FLAG_UNMASKED bit that
            // is already set is kept, which leaves the view not hidden.
            return set(FLAG_ENCRYPTED, true).set(FLAG_MASKED, true);
        }

        public Builder setExcludedFromSnapshot() {
            // Leaves the mask bits as they are, so an excluded new builder has flags 1 | 8 = 9.
            return set(FLAG_EXCLUDED, true);
        }

        public Builder setTagged() {
            return set(FLAG_TAGGED, true);
        }

        public Builder setOmitAnalytics() {
            return set(FLAG_OMIT_ANALYTICS, true);
        }

        public Builder setGroup(String group) {
            this.group = group;
            return this;
        }

        public Builder setTouchMode(TouchMode touchMode) {
            this.touchMode = touchMode;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder setMaskReason(String maskReason) {
            this.maskReason = maskReason;
            return this;
        }

        public Builder setCanvasTags(boolean canvasTags) {
            this.canvasTags = canvasTags;
            return this;
        }

        public Builder setLevelMask(boolean levelMask) {
            this.levelMask = levelMask;
            return this;
        }

        public ViewInfo build() {
            return new ViewInfo(this);
        }
    }
}
