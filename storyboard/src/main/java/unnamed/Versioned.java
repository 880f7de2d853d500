/*
 * Declares a type that links to a next instance, reports emptiness and size, and copies itself.
 */
package unnamed;

public interface Versioned {
    Versioned next();
    boolean isEmpty();
    int size();

    Versioned copy();
}
