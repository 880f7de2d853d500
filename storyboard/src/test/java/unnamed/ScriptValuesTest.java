/*
 * Checks how ScriptValues reads properties from a map made by newMap, and how a stored Java null
 * and a missing key are told apart by the NULL and UNDEFINED markers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.TreeMap;

public class ScriptValuesTest {

    /** A set property reads back; a Java null reads as the NULL marker, an absent key as UNDEFINED. */
    @Test
    public void readsPropertiesWithNullAndUndefinedMarkers() {
        Object map = ScriptValues.newMap();
        ScriptValues.setProperty(map, "name", ScriptValues.fromString("x"));
        // Stored as Java null, yet it reads back as a value isNull accepts; isNull(null) is false,
        // so the marker is not null itself.
        ScriptValues.setProperty(map, "none", null);

        assertEquals("x", ScriptValues.getProperty(map, "name"));
        assertTrue(ScriptValues.isNull(ScriptValues.getProperty(map, "none")));
        assertTrue(ScriptValues.isUndefined(ScriptValues.getProperty(map, "missing")));
        assertFalse(ScriptValues.isNull(null));
    }

    /** Only a HashMap is a script map. */
    @Test(expected = ClassCastException.class)
    public void otherMapTargetThrows() {
        ScriptValues.getProperty(new TreeMap(), "name");
    }
}
