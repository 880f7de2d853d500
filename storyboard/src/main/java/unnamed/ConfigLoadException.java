/*
 * Unchecked, so it can propagate from loading code without being declared.
 */
package unnamed;

/**
 * A stored configuration could not be loaded.
 */
public class ConfigLoadException extends RuntimeException {
    public ConfigLoadException(String message) {
        super(message);
    }
}
