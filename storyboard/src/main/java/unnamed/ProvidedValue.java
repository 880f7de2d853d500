package unnamed;

/**
 * A value that a ValueProvider gives; it declares no members of its own.
 */
public interface ProvidedValue {
}
