/*
 * Checks that ReactConverters.toMap turns a React Native JavaOnlyMap into a Java map, nested
 * arrays and maps included.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactConvertersTest {

    /** A JS map from reportEvent's properties becomes a Java map, nested values included. */
    @Test
    public void convertsNestedJsMapToJavaMap() {
        JavaOnlyMap js = JavaOnlyMap.of(
                "screen", "checkout",
                "count", 3,
                "paid", true,
                "coupon", null,
                "items", JavaOnlyArray.of("a", 2.5, false),
                "user", JavaOnlyMap.of("id", "u-1"));

        Map<?, ?> map = ReactConverters.toMap(js);

        assertEquals("checkout", map.get("screen"));
        // The integer 3 comes back as the Double 3.0, as every JS number does.
        assertEquals(3.0, map.get("count"));
        assertEquals(true, map.get("paid"));
        // A JS null is kept as the string "null", not dropped, so the key still counts toward the
        // size of 6.
        assertEquals("null", map.get("coupon"));
        // The nested array becomes a List, with its own number kept as a double, and the nested
        // map becomes a Map.
        assertEquals(Arrays.asList("a", 2.5, false), map.get("items"));
        assertEquals(Map.of("id", "u-1"), map.get("user"));
        assertFalse(map.containsKey("other"));
        assertEquals(6, map.size());
    }
}
