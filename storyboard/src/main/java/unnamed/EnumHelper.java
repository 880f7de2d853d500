/*
 * Looks up enum constants by exact, case-sensitive name and returns null instead of throwing.
 */
package unnamed;

/**
 * Looks up enum constants by name.
 */
public abstract class EnumHelper {

    /** The constant of that exact name, or null when there is none. */
    public static <E extends Enum<E>> E fromName(Class<E> type, String name) {
        // A null name makes Enum.valueOf throw NullPointerException, so a null name also yields
        // null.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
