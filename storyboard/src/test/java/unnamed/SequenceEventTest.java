/*
 * Checks SequenceEvent.toJsonObject: the anomaly type is written as a camel-case string, and null
 * flag and counter values are left out instead of being written as JSON null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class SequenceEventTest {

    /** A struggle is written with its camel-case type; unknown flags and counters are left out. */
    @Test
    public void writesTypeValueAndLeavesOutNulls() throws Exception {
        JSONObject json = new SequenceEvent(SequenceEvent.AnomalyType.RAGE_CLICK, true, 4).toJsonObject();
        assertEquals("rageClick", json.get("type"));
        assertEquals(true, json.get("sequenceStarted"));
        assertEquals(4, json.get("sequenceCounter"));

        JSONObject partial = new SequenceEvent(SequenceEvent.AnomalyType.BLANK_PAGE, null, null).toJsonObject();
        // BLANK_PAGE is written as blankScreen, not as a camel-case form of its constant name.
        assertEquals("blankScreen", partial.get("type"));
        assertFalse(partial.has("sequenceStarted"));
        assertFalse(partial.has("sequenceCounter"));
    }
}
