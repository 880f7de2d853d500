/*
 * A static factory: of captures one reference and returns it unchanged from every get, null
 * included.
 */
package unnamed;

/**
 * Factories of ValueSource.
 */
public final class ValueSources {

    /** A source that always gives the instance. */
    public static ValueSource of(final Object instance) {
        return () -> instance;
    }

    private ValueSources() {
    }
}
