/*
 * matches does the work: a rule ViewData is asked about a live one and checks identity first
 * (hash, then id name or id, then id alone). It then checks every other attribute the rule sets
 * and returns false at the first mismatch. Unset attributes (null, empty, or an id of -1 or 0) add
 * no constraint, so a rule that names only a class matches every view of that class.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A view described by its attributes: either a live view, or a masking rule from the
 * configuration (or set at run time) whose non-null attributes a view must all match.
 */
public class ViewData {
    /** The view's id, -1 (or View.NO_ID) when none is asked for. */
    public int identifier;
    /** The id's name, as in the configuration ("login") or the view's resource ("app:id/login"). */
    public String idName;
    public CharSequence accLabel;
    public String selector;
    /** Selector levels that a view's selector must all contain. */
    public List<String> path;
    /** Named properties ("hasBackgroundBitmapDrawable"). */
    public Set<String> rules;
    public String className;
    public Object tag;
    public String text;
    public String hint;
    public String inputType;
    public String tooltip;
    /** The hash code of one view instance. */
    public Integer hash;
    /** The options a matching view gets. */
    public ViewInfo flags;
    /** True for a rule, false for a live view. */
    public boolean isRule;

    public ViewData(int identifier, String idName, CharSequence accLabel, String selector, List<String> path,
                    Set<String> rules, String className, Object tag, String text, String hint, String inputType,
                    String tooltip, Integer hash, ViewInfo flags, boolean isRule) {
        this.identifier = identifier;
        this.idName = idName;
        this.accLabel = accLabel;
        this.selector = selector;
        this.path = path;
        this.rules = rules;
        this.className = className;
        this.tag = tag;
        this.text = text;
        this.hint = hint;
        this.inputType = inputType;
        this.tooltip = tooltip;
        this.hash = hash;
        this.flags = flags;
        this.isRule = isRule;
    }

    public ViewInfo getFlags() {
        return flags;
    }

    /**
     * Whether a view (its data and class) has every attribute this rule names. Class names match
     * the view's class or a superclass, by full or simple name; selectors match the end of the
     * view's selector.
     */
    public boolean matches(ViewData view, Class viewClass) {
        // A hash names one view instance and replaces the id checks entirely; id name and id are
        // not consulted when it is set.
        if (hash != null) {
            if (!hash.equals(view.hash)) {
                return false;
            }
        } else if (idName != null) {
            // With an id name, either a positive id equal to the view's or a matching name is
            // enough. For example, rule idName "login" matches view "app:id/login" through the
            // "/login" suffix.
            if (!(identifier > 0 && view.identifier == identifier) && !idNameMatches(view.idName)) {
                return false;
            }
        } else if (identifier > 0 && view.identifier != identifier) {
            return false;
        }
        if (!TextUtils.isEmpty(accLabel) && (view.accLabel == null || !TextUtils.equals(accLabel, view.accLabel.toString()))) {
            return false;
        }
        // This is a plain string suffix test, so rule "Button" also matches a view selector that
        // ends in "MyButton".
        if (!TextUtils.isEmpty(selector) && (view.selector == null || !view.selector.endsWith(selector))) {
            return false;
        }
        if (path != null && !path.isEmpty()) {
            if (view.selector == null) {
                return false;
            }
            for (String level : path) {
                // Each level is a substring test anywhere in the view's selector, not an ordered
                // or whole-level match.
                if (!view.selector.contains(level)) {
                    return false;
                }
            }
        }
        if (rules != null && !rules.isEmpty() && (view.rules == null || !view.rules.containsAll(rules))) {
            return false;
        }
        // className is non-empty here, which classMatches relies on.
        if (!TextUtils.isEmpty(className) && !classMatches(viewClass, view.className)) {
            return false;
        }
        // Tags compare by their String.valueOf text, so Integer 5 and "5" match; a rule tag never
        // matches a view that has none.
        return (tag == null || view.tag != null && String.valueOf(tag).equals(String.valueOf(view.tag)))
                && same(text, view.text) && same(hint, view.hint) && same(inputType, view.inputType) && same(tooltip, view.tooltip);
    }

    public final boolean idNameMatches(String viewIdName) {
        return idName != null && viewIdName != null && (viewIdName.equals(idName) || viewIdName.endsWith("/" + idName));
    }

    /**
     * Example: rule "TextView" matches an EditText because the walk reaches its TextView
     * superclass by simple name; a null viewClass skips straight to the string compare.
     */
    public final boolean classMatches(Class viewClass, String viewClassName) {
        for (Class c = viewClass; c != null; c = c.getSuperclass()) {
            if (className.equals(c.getName()) || className.equals(c.getSimpleName())) {
                return true;
            }
        }
        return className.equals(viewClassName);
    }

    public static boolean same(String ruleValue, String viewValue) {
        // A null or empty rule value matches anything; otherwise the view's value must be equal,
        // and a null view value fails.
        return TextUtils.isEmpty(ruleValue) || ruleValue.equals(viewValue);
    }

    /**
     * Lets callers loop over a collection that may be null.
     */
    public static Collection<ViewData> orEmpty(Collection<ViewData> views) {
        return views == null ? Collections.<ViewData>emptyList() : views;
    }

    @Override
    public String toString() {
        return "ViewData{id=" + identifier + ", idName=" + idName + ", selector=" + selector + ", className=" + className
                + ", hash=" + hash + ", flags=" + flags + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewData)) {
            return false;
        }
        ViewData that = (ViewData) o;
        // Compares only identifier, idName, selector, className, hash and text, the same fields
        // hashCode uses. Rules that differ only in flags or other attributes are therefore equal.
        return identifier == that.identifier && Objects.equals(idName, that.idName) && Objects.equals(selector, that.selector)
                && Objects.equals(className, that.className) && Objects.equals(hash, that.hash) && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, idName, selector, className, hash, text);
    }
}
