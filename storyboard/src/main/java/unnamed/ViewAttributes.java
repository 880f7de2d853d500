/*
 * Built for reuse: the setters fill in the current view's attributes and reset() clears them
 * before the next one, so one object serves many views. The constructor marks it as a live view
 * (isRule false) with no path or flags.
 */
package unnamed;

import java.util.HashSet;

/**
 * A reusable description of the view being visited, filled attribute by attribute and cleared
 * with reset().
 */
public class ViewAttributes extends ViewData {

    public ViewAttributes() {
        // rules starts as an empty HashSet, so addFlag and reset can use it without a null check.
        super(-1, null, null, null, null, new HashSet<String>(), null, null, null, null, null, null, null, null, false);
    }

    public void setHashCode(int hashCode) {
        this.hash = hashCode;
    }

    public void setContentDescription(CharSequence contentDescription) {
        this.accLabel = contentDescription;
    }

    public void setResourceName(String resourceName) {
        this.idName = resourceName;
    }

    /** The view's selector. */
    public void setCurrentTag(String selector) {
        this.selector = selector;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void addFlag(String rule) {
        this.rules.add(rule);
    }

    public void setTooltipText(String tooltip) {
        this.tooltip = tooltip;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Clears only what the setters fill, plus identifier; path, flags and isRule keep their
     * values.
     */
    public void reset() {
        identifier = -1;
        idName = null;
        accLabel = null;
        selector = null;
        rules.clear();
        className = null;
        tag = null;
        text = null;
        hint = null;
        inputType = null;
        tooltip = null;
        hash = null;
    }
}
