/*
 * Static helpers for library names; throwUnknownLibrary raises an IllegalArgumentException naming
 * the library.
 */
package unnamed;

public abstract class LibraryRegistry {
    public static String resolveLibrary(String libName) {
        return null;
    }

    public static void throwUnknownLibrary(String libName) {
        throw new IllegalArgumentException("Unknown library: " + libName);
    }
}
