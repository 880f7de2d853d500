/*
 * A single-method supplier that callers query with get whenever they need the value.
 */
package unnamed;

/**
 * Supplies a value each time it is asked.
 */
public interface ValueSource {
    Object get();
}
