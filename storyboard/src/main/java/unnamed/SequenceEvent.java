/*
 * Holds one detected anomaly: its type, whether a sequence started, and a counter. It turns these
 * into a JSON object, and toString returns that object's JSON text.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SequenceEvent implements JsonProvider {
    public static final Logger logger = LoggerFactory.getLogger(SequenceEvent.class);

    public final AnomalyType type;
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;

    public SequenceEvent(AnomalyType type, Boolean sequenceStarted, Integer sequenceCounter) {
        this.type = type;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public JSONObject toJsonObject() {
        // In org.json, put with a null value removes the key, so null fields are left out rather
        // than written as JSON null. For example, setting only RAGE_CLICK gives
        // {"type":"rageClick"}.
        JSONObject object = new JSONObject();
        try {
            object.put("type", type != null ? type.value : null);
            object.put("sequenceStarted", sequenceStarted);
            object.put("sequenceCounter", sequenceCounter);
        } catch (JSONException e) {
            logger.logException('e', "field to parse to JSONObject", e);

        }
        return object;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    public enum AnomalyType {
        TOO_MANY_TILTS("tooManyTilts"),
        RAGE_CLICK("rageClick"),
        DEAD_CLICK("deadClick"),
        ZOOM("zoom"),
        BLANK_PAGE("blankScreen"),
        FORM_VALIDATION_ERROR("formValidation");

        /**
         * This is the string written under "type" and can differ from the constant name;
         * BLANK_PAGE, for example, writes "blankScreen".
         */
        public final String value;

        AnomalyType(String val) {
            this.value = val;
        }
    }
}
