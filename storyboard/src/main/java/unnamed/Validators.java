package unnamed;

import java.util.Objects;

/**
 * Null checks that the app's shrinker put in place of the library code that used a value; each throws
 * NullPointerException for null and otherwise does nothing.
 */
public final class Validators {

    public static void validate(Object value) {
        Objects.requireNonNull(value);
    }

    public static void check(Object value) {
        Objects.requireNonNull(value);
    }

    public static void checkKey(Object value) {
        Objects.requireNonNull(value);
    }

    private Validators() {
    }
}
