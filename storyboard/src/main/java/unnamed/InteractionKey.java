/*
 * An immutable key with a copying builder. toBuilder copies all three fields into a Builder, its
 * setters replace some of them, and build makes a new key, leaving the original untouched.
 * toJsonObject writes the action by enum name and the point's raw coordinates.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a hybrid (WebView) touch: the action, its time and the touched point. When
 * EventSynchronizer pairs the hybrid event with a native one, it rebuilds the key from the native
 * action and timing.
 */
public class InteractionKey implements JsonProvider {
    public final GestureType actionType;
    public final long time;
    public final TouchPoint point;

    public InteractionKey(GestureType actionType, long time, TouchPoint point) {
        this.actionType = actionType;
        this.time = time;
        this.point = point;
    }

    public static Builder toBuilder(InteractionKey key) {
        return new Builder(key);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // org.json removes a key that is put with null, so a null action type leaves
            // actionType out of the JSON.
            json.put("actionType", actionType != null ? actionType.name() : null);
            json.put("time", time);
            // Without a point, x and y are left out rather than written as zero.
            if (point != null) {
                json.put("x", point.getRawX());
                json.put("y", point.getRawY());
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and callers need no try.
            throw new WrappedException(e);
        }
        return json;
    }

    public static class Builder {
        public GestureType actionType;
        public long time;
        public TouchPoint point;

        public Builder(InteractionKey key) {
            actionType = key.actionType;
            time = key.time;
            point = key.point;
        }

        public Builder setActionType(GestureType actionType) {
            this.actionType = actionType;
            return this;
        }

        /** Takes the event's time. */
        public Builder withEvent(UserActionEvent event) {
            time = event.getTime();
            return this;
        }

        /** Takes the point the event touched. */
        public Builder withTarget(UserActionEvent event) {
            // A null source key keeps the point copied from the original key, so its coordinates
            // stay.
            if (event.getSourceKey() != null) {
                point = event.getSourceKey();
            }
            return this;
        }

        public InteractionKey build() {
            return new InteractionKey(actionType, time, point);
        }
    }
}
