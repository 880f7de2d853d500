/*
 * Captures a snapshot of a view's identity, bounds, input details and, for text views, text and
 * styling, for JSON output. The four-argument constructor runs populate, then populateText for
 * text views, then overwrites text with the given value. toJsonObject gives the full record, with
 * encryptedText taking the place of text when set; toIdentityJson and toSelectorJson give smaller
 * subsets. equals and hashCode cover every stored field except hasTextInfo.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class ViewElementInfo implements JsonProvider {
    public String text;
    /**
     * Set by populate and populateText for text views; it is never written to JSON and is ignored
     * by equals and hashCode.
     */
    public boolean hasTextInfo;
    /**
     * Stays null until setEncryptedText; once set, toJsonObject writes it in place of the plain
     * text.
     */
    public String encryptedText;
    /**
     * The boxed style fields stay null until populateText runs, so non-text views carry no style.
     */
    public Integer color;
    public Integer numberOfLines;
    public Integer size;
    public Rect bounds;
    public String alignment;
    public String transformation;
    /**
     * Kept in step with transformation by setTransformation and written to JSON as "isRender".
     */
    public boolean hasTransformation;
    public String id;
    public String selector;
    public String viewId;
    public String accLabel;
    public String className;
    public String tooltip;
    public String hint;
    public String inputType;
    public boolean clickable;
    public String tag;

    /**
     * Leaves every reference field null and both flags false, for callers that fill fields
     * themselves.
     */
    public ViewElementInfo() {
    }

    public ViewElementInfo(View v, String text, String selector, String viewId) {
        populate(v, selector, viewId);
        if (v instanceof TextView) {
            populateText((TextView) v);
        }
        // Assigned after populateText, so the caller's text wins over the view's own text, even
        // when it is null.
        this.text = text;
    }

    public ViewElementInfo populate(View v, String selector, String viewId) {
        this.id = ViewUtils.stableId(v);
        this.selector = selector;
        this.viewId = viewId;
        this.accLabel = ViewUtils.toStringOrNull(v.getContentDescription());
        this.className = v.getClass().getSimpleName();
        this.bounds = ViewUtils.getBounds(v);
        this.clickable = ViewUtils.isClickable(v);
        // The tag is kept only as its toString value, or as null when there is none.
        this.tag = v.getTag() != null ? v.getTag().toString() : null;
        if (v instanceof TextView) {
            hasTextInfo = true;
            TextView tv = (TextView) v;
            // For text views the constructor sets inputType and hint twice, here and in
            // populateText, with the same values.
            inputType = ViewUtils.inputTypeName(tv.getInputType());
            hint = ViewUtils.toStringOrNull(tv.getHint());
        }
        return this;
    }

    public ViewElementInfo populateText(TextView tv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tooltip text exists only from API 26, so on older devices tooltip stays null.
            tooltip = ViewUtils.toStringOrNull(tv.getTooltipText());
        }
        text = ViewUtils.toStringOrNull(tv.getText());
        hint = ViewUtils.toStringOrNull(tv.getHint());
        inputType = ViewUtils.inputTypeName(tv.getInputType());
        color = tv.getCurrentTextColor();
        // TextView reports 0 lines before it has a layout, so a view not yet laid out records 0.
        numberOfLines = tv.getLineCount();
        // Text size is in pixels and rounded, so 14.5f becomes 15.
        size = Math.round(tv.getTextSize());
        alignment = alignmentOf(tv);
        hasTextInfo = true;
        return this;
    }

    public static String alignmentOf(TextView tv) {
        // The gravity decides only when the text alignment defers to it
        int textAlignment = tv.getTextAlignment();
        if (textAlignment != View.TEXT_ALIGNMENT_GRAVITY) {
            // TEXT_START, VIEW_START, INHERIT and any other value fall through to "left"; the ends
            // map to "right" whatever the layout direction.
            switch (textAlignment) {
                case View.TEXT_ALIGNMENT_CENTER:
                    return "center";
                case View.TEXT_ALIGNMENT_TEXT_END:
                case View.TEXT_ALIGNMENT_VIEW_END:
                    return "right";
                default:
                    return "left";
            }
        } else {
            // Only the horizontal part of the gravity counts, so CENTER_VERTICAL | RIGHT gives
            // "right".
            switch (tv.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                case Gravity.CENTER:
                    return "center";
                case Gravity.RIGHT:
                case Gravity.END:
                    return "right";
                // No horizontal gravity, or START, gives "left".
                default:
                    return "left";
            }
        }
    }

    public void setEncryptedText(String encryptedText) {
        this.encryptedText = encryptedText;
    }

    @Override
    public JSONObject toJsonObject() {
        SafeJsonObject json = new SafeJsonObject();

        // Only color goes through toJsonValue; the other fields are put as they are.
        JsonUtils.putValue(json, "color", JsonUtils.toJsonValue(color));
        JsonUtils.putValue(json, "numberOfLines", numberOfLines);
        JsonUtils.putValue(json, "size", size);
        // Falls back to the plain text only when no encrypted text was set.
        JsonUtils.putString(json, "text", encryptedText != null ? encryptedText : text);
        JsonUtils.putValue(json, "loc", JsonUtils.rectToJson(bounds));
        JsonUtils.putValue(json, "alignment", alignment);
        JsonUtils.putValue(json, "transformation", transformation);
        JsonUtils.putValue(json, "isRender", hasTransformation);
        JsonUtils.putValue(json, "id", id);
        JsonUtils.putValue(json, "viewId", viewId);
        JsonUtils.putValue(json, "accLabel", accLabel);
        JsonUtils.putValue(json, "className", className);
        JsonUtils.putValue(json, "tooltip", tooltip);
        JsonUtils.putValue(json, "hint", hint);
        // The same hint value goes out under both "hint" and "placeholder".
        JsonUtils.putValue(json, "placeholder", hint);
        JsonUtils.putValue(json, "inputType", inputType);
        JsonUtils.putValue(json, "tag", tag);
        JsonUtils.putValue(json, "isClickable", clickable);
        return json;
    }

    /**
     * Identity only: no text or style, and the bounds go under "rect" instead of "loc".
     */
    public JSONObject toIdentityJson() {
        SafeJsonObject json = new SafeJsonObject();
        JsonUtils.putValue(json, "id", id);
        JsonUtils.putValue(json, "viewId", viewId);
        JsonUtils.putValue(json, "accLabel", accLabel);
        JsonUtils.putValue(json, "className", className);
        JsonUtils.putValue(json, "tooltip", tooltip);
        JsonUtils.putValue(json, "hint", hint);
        JsonUtils.putValue(json, "placeholder", hint);
        JsonUtils.putValue(json, "inputType", inputType);
        JsonUtils.putValue(json, "rect", JsonUtils.rectToJson(bounds));
        JsonUtils.putValue(json, "tag", tag);
        return json;
    }

    /**
     * Just enough to find the element again: the view id and its bounds.
     */
    public JSONObject toSelectorJson() {
        SafeJsonObject json = new SafeJsonObject();
        JsonUtils.putValue(json, "viewId", viewId);
        JsonUtils.putValue(json, "loc", JsonUtils.rectToJson(bounds));
        return json;
    }

    @Override
    public String toString() {
        return "ViewElementInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + JsonUtils.toDisplayString(encryptedText) + '\'' +
                ", color=" + JsonUtils.toDisplayString(color) +
                ", numberOfLines=" + JsonUtils.toDisplayString(numberOfLines) +
                ", size=" + JsonUtils.toDisplayString(size) +
                ", loc=" + JsonUtils.toDisplayString(bounds) +
                ", alignment='" + JsonUtils.toDisplayString(alignment) + '\'' +
                ", transformation='" + JsonUtils.toDisplayString(transformation) + '\'' +
                ", id='" + id + '\'' +
                ", selector='" + selector + '\'' +
                ", viewId='" + viewId + '\'' +
                ", accLabel='" + accLabel + '\'' +
                ", className='" + className + '\'' +
                ", hint='" + tooltip + '\'' +
                ", placeholder='" + hint + '\'' +
                ", inputType='" + inputType + '\'' +
                ", tag='" + tag + '\'' +
                ", isClickable='" + clickable + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // ViewElementInfo.
        if (o == null || getClass() != o.getClass()) return false;

        ViewElementInfo that = (ViewElementInfo) o;

        // Every field compared here also feeds hashCode, so equal objects always have equal
        // hashes; keep both lists in step.
        if (hasTransformation != that.hasTransformation) return false;
        if (clickable != that.clickable) return false;
        if (!MapFormatter.areEqual(text, that.text))
            return false;
        if (!MapFormatter.areEqual(encryptedText, that.encryptedText))
            return false;
        if (!MapFormatter.areEqual(color, that.color))
            return false;
        if (!MapFormatter.areEqual(numberOfLines, that.numberOfLines))
            return false;
        if (!MapFormatter.areEqual(size, that.size))
            return false;
        if (!MapFormatter.areEqual(bounds, that.bounds))
            return false;
        if (!MapFormatter.areEqual(alignment, that.alignment))
            return false;
        if (!MapFormatter.areEqual(id, that.id))
            return false;
        if (!MapFormatter.areEqual(selector, that.selector))
            return false;
        if (!MapFormatter.areEqual(viewId, that.viewId))
            return false;
        if (!MapFormatter.areEqual(accLabel, that.accLabel))
            return false;
        if (!MapFormatter.areEqual(className, that.className))
            return false;
        if (!MapFormatter.areEqual(tooltip, that.tooltip))
            return false;
        if (!MapFormatter.areEqual(hint, that.hint))
            return false;
        if (!MapFormatter.areEqual(inputType, that.inputType))
            return false;
        if (!MapFormatter.areEqual(tag, that.tag))
            return false;
        return MapFormatter.areEqual(transformation, that.transformation);
    }

    @Override
    public int hashCode() {
        // Each step multiplies the running result by 31 before adding the next field's hash, with
        // 0 for a null field and 1 or 0 for a flag.
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (hasTransformation ? 1 : 0);
        result = 31 * result + (clickable ? 1 : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (selector != null ? selector.hashCode() : 0);
        result = 31 * result + (viewId != null ? viewId.hashCode() : 0);
        result = 31 * result + (accLabel != null ? accLabel.hashCode() : 0);
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (tooltip != null ? tooltip.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + (inputType != null ? inputType.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    public String getText() {
        return text;
    }

    public Rect getBounds() {
        return bounds;
    }

    public ViewElementInfo setTransformation(final String transformation) {
        // Passing null clears both the value and the flag, so "isRender" becomes false.
        this.hasTransformation = transformation != null;
        this.transformation = transformation;
        return this;
    }

    public String getTransformation() {
        return transformation;
    }

    public boolean hasTransformation() {
        return hasTransformation;
    }
}
