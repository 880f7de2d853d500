/*
 * Tests ConfigManager through the shared instance from getInstance. The first test covers how
 * loosely typed JSON values become booleans, doubles, masking modes, mask strategies and gesture
 * sets, each with a fallback. The second reads the configuration saved in preferences, which only
 * works while AppContextHolder holds a context.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private final ConfigManager manager = ConfigManager.getInstance();

    /** Only real booleans and doubles count; modes and strategies come from their names, else the default. */
    @Test
    public void readsValuesModesAndStrategies() throws Exception {
        assertTrue(manager.isTrue(Boolean.TRUE));
        assertFalse(manager.isTrue("true"));
        // 0.5 is a Double and comes back as it is. 3 is an Integer, so asDouble returns the
        // default 1 as 1.0.
        assertEquals(0.5, manager.asDouble(0.5, 1), 0);
        assertEquals(1.0, manager.asDouble(3, 1), 0);

        // "text" reads as mode 3, and getTypeName(3) maps it back. A config with no mode gives the
        // default 2, and an empty name gives the default 4.
        assertEquals(Integer.valueOf(3), manager.readMaskingMode(manager.parseConfig("{\"mode\":\"text\"}"), 2));
        assertEquals(Integer.valueOf(2), manager.readMaskingMode(ConfigProvider.emptyConfig(), 2));
        assertEquals(Integer.valueOf(4), manager.getMaskingMode("", 4));
        assertEquals("text", manager.getTypeName(3));
        assertEquals("input", manager.getTypeName(9));
        // An unknown or null strategy name gives 0.
        assertEquals(1, manager.getMaskStrategy("blur"));
        assertEquals(0, manager.getMaskStrategy("unknown"));
        assertEquals(0, manager.getMaskStrategy(null));

        // Unknown names such as "Nope" are dropped. An empty list, or a list with no strings in
        // it, gives null rather than an empty set.
        assertEquals(EnumSet.of(GestureType.Tap, GestureType.Swipe), manager.asStringSet(Arrays.asList("Tap", "Nope", "Swipe")));
        assertNull(manager.asStringSet(Collections.emptyList()));
        assertNull(manager.asStringSet(Collections.singletonList(1)));
    }

    /** The stored configuration is read at type 1; nothing stored gives an empty one; no context is an error. */
    @Test
    public void loadsFromStorage() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        assertTrue(manager.loadFromStorage().isEmpty());
        // Writes under the preference key that loadFromStorage reads, so the next load returns
        // {"a":1}.
        new PreferenceReader(RuntimeEnvironment.getApplication()).putString("clarisite_configuration", "{\"a\":1}");
        RemoteConfig2 stored = manager.loadFromStorage();
        assertEquals(1, stored.get("a"));
        assertEquals(1, stored.getType());

        // With no context, loading throws ConfigLoadException instead of returning an empty
        // configuration.
        AppContextHolder.clearAppContext();
        assertThrows(ConfigLoadException.class, manager::loadFromStorage);
    }
}
