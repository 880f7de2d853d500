/*
 * Tests BoundedSet as a set capped at a size that keeps insertion order: when it overflows it
 * evicts the oldest entry, and re-adding an existing entry moves it to the newest place instead of
 * adding a second copy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedSetTest {

    /** Adding past maxSize drops the oldest item. */
    @Test
    public void dropsOldestPastItsBound() {
        BoundedSet set = new BoundedSet(2);
        set.add("a");
        set.add("b");
        set.add("c");

        assertFalse(set.contains("a"));
        assertTrue(set.contains("b"));
        assertTrue(set.contains("c"));
        // Reads the items field directly to confirm that three adds leave exactly two entries, the
        // bound given to the constructor.
        assertEquals(2, set.items.size());
    }

    /** Re-adding an item of a full set only moves it to the newest place; nothing else is dropped. */
    @Test
    public void reAddingMovesItemWithoutDropping() {
        BoundedSet set = new BoundedSet(2);
        set.add("a");
        set.add("b");
        set.add("b");
        assertTrue(set.contains("a"));

        // Trace: after a, b, b the order is a then b. Re-adding a makes b the oldest, so adding c
        // evicts b and keeps a.
        set.add("a");
        set.add("c");
        assertFalse(set.contains("b"));
        assertTrue(set.contains("a"));
    }
}
