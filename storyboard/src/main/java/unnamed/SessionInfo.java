/*
 * An immutable record of a view's properties taken when a user acts on it, filled through the
 * mutable Builder and copied field by field in the constructor. The boxed progress and checked can
 * be null, which tells a value that does not apply apart from a real 0 or false.
 */
package unnamed;

/**
 * What an event records of the view a user acted on: its class, ids, selectors, label, text or
 * hint, progress or checked state, and whether it was masked, sensitive or visible.
 */
public class SessionInfo {
    public final Class viewClass;
    public final CharSequence contentDescription;
    /**
     * Only the view's hash code is kept; the record holds no reference to the view itself.
     */
    public final int viewHash;
    public final String identifier;
    public final String selector;
    public final String classSelector;
    public final String viewLabel;
    public final boolean sensitive;
    public final String resourceId;
    public final CharSequence text;
    public final CharSequence hint;
    public final Integer progress;
    public final boolean masked;
    public final String maskReason;
    public final boolean visible;
    public final Boolean checked;
    public final String textValue;
    /** The encryption group of a sensitive view, which names the key its texts are encrypted with. */
    public final String keyId;

    /**
     * A new field must be copied here as well as added to the Builder, or it stays at its default.
     */
    public SessionInfo(Builder b) {
        viewClass = b.viewClass;
        contentDescription = b.contentDescription;
        viewHash = b.viewHash;
        identifier = b.identifier;
        selector = b.selector;
        classSelector = b.classSelector;
        viewLabel = b.viewLabel;
        sensitive = b.sensitive;
        resourceId = b.resourceId;
        text = b.text;
        hint = b.hint;
        progress = b.progress;
        masked = b.masked;
        maskReason = b.maskReason;
        visible = b.visible;
        checked = b.checked;
        textValue = b.textValue;
        keyId = b.keyId;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public String toString() {
        // text, hint, textValue and keyId are left out, so logging the record does not print them.
        return "SessionInfo{class=" + (viewClass != null ? viewClass.getSimpleName() : null) + ", id=" + identifier
                + ", selector=" + selector + ", label=" + viewLabel + ", masked=" + masked + ", sensitive=" + sensitive
                + ", visible=" + visible + '}';
    }

    /** Collects the values of the view. */
    public static class Builder {
        public Class viewClass;
        public CharSequence contentDescription;
        public int viewHash;
        public String identifier;
        public String selector;
        public String classSelector;
        public String viewLabel;
        public boolean sensitive;
        public String resourceId;
        public CharSequence text;
        public CharSequence hint;
        public Integer progress;
        public boolean masked;
        public String maskReason;
        public boolean visible;
        public Boolean checked;
        public String textValue;
        public String keyId;

        /**
         * Every field is copied, so changing the builder after build does not affect a record
         * already built.
         */
        public SessionInfo build() {
            return new SessionInfo(this);
        }
    }
}
