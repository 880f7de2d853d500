/*
 * Checks small collection helpers: an immutable list with copyOf, subList and copyInto, equality
 * and index helpers that work across List kinds, and a map helper with a builder that can be used
 * once. Each test drives the public calls with fixed inputs and asserts both the results and the
 * exceptions raised.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GuavaFragmentsTest {

    /** copyOf keeps order, equals and hashes like any List, and sub-lists are copied out whole. */
    @Test
    public void immutableListCopiesAndViews() {
        ImmutableList list = ImmutableList.copyOf(Arrays.asList("a", "b", "c", "d"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), list);
        // Equality also holds against a LinkedList, so elements are compared in order whatever the
        // list class; the hash matches the java.util.List formula.
        assertEquals(list, new LinkedList<>(Arrays.asList("a", "b", "c", "d")));
        assertEquals(Arrays.asList("a", "b", "c", "d").hashCode(), list.hashCode());
        // subList(1, 3) takes indexes 1 and 2, giving b and c.
        ImmutableList sub = list.subList(1, 3);
        assertEquals(Arrays.asList("b", "c"), sub);
        ImmutableList copy = ImmutableList.copyOf(sub);
        assertEquals(sub, copy);
        // copyOf on a sub-list gives a list that is not a partial view, so it no longer shares the
        // backing list.
        assertFalse(copy.isPartialView());
        // An empty input yields the shared EMPTY instance, not a new list.
        assertSame(RegularImmutableList.EMPTY, ImmutableList.copyOf(new ArrayList<>()));
        assertFalse(ImmutableList.empty().iterator().hasNext());
        try {
            list.add("e");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    /** copyInto writes from the offset on and returns the index after the copy; nulls are refused. */
    @Test
    public void immutableListCopyIntoOffsetAndNulls() {
        ImmutableList list = ImmutableList.copyOf(Arrays.asList("x", "y"));
        Object[] dst = new Object[4];
        // Two elements written at offset 1 fill indexes 1 and 2, so the returned next index is 3;
        // the slots before and after stay null.
        assertEquals(3, list.copyInto(dst, 1));
        assertArrayEquals(new Object[] {null, "x", "y", null}, dst);
        try {
            ImmutableList.copyOf(Arrays.asList("x", null));
            fail();
        } catch (NullPointerException e) {
            // The message names the index of the first null element, here 1.
            assertEquals("at index 1", e.getMessage());
        }
    }

    /** List helpers agree on random-access and linked lists, nulls included. */
    @Test
    public void listHelpers() {
        List<String> array = Arrays.asList("a", null, "b", "a");
        List<String> linked = new LinkedList<>(array);
        assertTrue(ListUtils.listEquals(array, linked));
        // Lists of different length are unequal even when the shorter one is a prefix.
        assertFalse(ListUtils.listEquals(array, Arrays.asList("a", null, "b")));
        assertEquals(1, ListUtils.listIndexOf(linked, null));
        // Last index of "a" is 3 on both the linked and the random-access list, checked
        // separately.
        assertEquals(3, ListUtils.listLastIndexOf(linked, "a"));
        assertEquals(3, ListUtils.listLastIndexOf(array, "a"));
        assertEquals(-1, ListUtils.listIndexOf(array, "z"));
        assertEquals(array, ListUtils.collectList(linked.iterator()));
    }

    /** of() gives a mutable map; a builder hands out its map once. */
    @Test
    public void mapsBuildMutableMaps() {
        // With a duplicate key the later value wins, leaving one entry with value 2; the put after
        // it shows the map is mutable.
        Map map = Maps.of("k", 1, "k", 2);
        assertEquals(1, map.size());
        assertEquals(2, map.get("k"));
        map.put("n", 3);
        Maps.Builder builder = Maps.builder().put("a", 1);
        assertEquals(1, builder.build().get("a"));
        // Once build has been called, the builder refuses further puts with IllegalStateException.
        try {
            builder.put("b", 2);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
