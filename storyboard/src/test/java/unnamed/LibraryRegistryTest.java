/*
 * Checks that LibraryRegistry resolves no library name and that throwUnknownLibrary raises
 * IllegalArgumentException with the name in its message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LibraryRegistryTest {

    /** No name resolves, and asking for an unknown library throws with its name. */
    @Test
    public void resolvesNothingAndRejectsUnknownLibrary() {
        assertNull(LibraryRegistry.resolveLibrary("yoga"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> LibraryRegistry.throwUnknownLibrary("yoga"));
        assertEquals("Unknown library: yoga", e.getMessage());
    }
}
