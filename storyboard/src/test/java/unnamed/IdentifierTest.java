/*
 * Checks that Identifier.create builds a SimpleIdentifier that holds its two ids as first and
 * second, in argument order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdentifierTest {

    /** create gives a SimpleIdentifier with the two ids in the order given. */
    @Test
    public void createKeepsIdsInOrder() {
        Identifier id = Identifier.create("install", "auth");

        assertTrue(id instanceof SimpleIdentifier);
        assertEquals("install", id.getFirst());
        assertEquals("auth", id.getSecond());
    }
}
