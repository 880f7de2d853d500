/*
 * A non-instantiable holder of one check: validate returns normally for any non-null value and
 * throws a NullPointerException with no message for null.
 */
package unnamed;

import java.util.Objects;

/**
 * The null check that stands where a value must only be present (a cast to a type that is never
 * instantiated).
 */
public final class Validators {

    private Validators() {
    }

    /** Throws a NullPointerException when the value is null. */
    public static void validate(Object value) {
        Objects.requireNonNull(value);
    }
}
