/*
 * Keeps an acted-on text view's text, hint and label beside the rest of its JSON, and merges them
 * into one object when serialized. builder copies an instance's values so that single fields can
 * be changed. build copies the JSON, so the new instance does not share it with the old one.
 * toJsonObject also works on a copy, so the stored JSON is never modified.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The target of an action on a text view: its text, hint and label, over the rest of its JSON.
 */
public class ScrollInteraction implements JsonProvider {
    public final JSONObject json;
    public final String text;
    public final String hint;
    public final String label;

    public ScrollInteraction(JSONObject json, String text, String hint, String label) {
        this.json = json;
        this.text = text;
        this.hint = hint;
        this.label = label;
    }

    /** A builder that starts from the interaction's values. */
    public static Builder builder(ScrollInteraction from) {
        Builder builder = new Builder();
        // Only the reference is taken here; build makes the copy.
        builder.json = from.json;
        builder.text = from.text;
        builder.hint = from.hint;
        builder.label = from.label;
        return builder;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    /** The JSON with "text", "hint" and "label" set; a null value leaves the key out. */
    @Override
    public JSONObject toJsonObject() {
        try {
            // Round-tripping through toString gives an independent object; putting into json
            // directly would change this instance's stored JSON.
            JSONObject result = json != null ? new JSONObject(json.toString()) : new JSONObject();
            result.put("text", text);
            result.put("hint", hint);
            result.put("label", label);
            return result;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of toJsonObject need not
            // catch it.
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        public JSONObject json;
        public String text;
        public String hint;
        public String label;

        public Builder withText(String text) {
            this.text = text;
            return this;
        }

        public Builder withHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        /** Throws when the JSON cannot be copied. */
        public ScrollInteraction build() throws JSONException {
            // A null JSON stays null here, and toJsonObject starts from an empty object in that
            // case.
            return new ScrollInteraction(json != null ? new JSONObject(json.toString()) : null, text, hint, label);
        }
    }
}
