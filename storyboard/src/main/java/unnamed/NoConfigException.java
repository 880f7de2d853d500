/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package unnamed;

/**
 * The server holds no configuration for the app (404, or an empty answer).
 */
public class NoConfigException extends Exception {
    public NoConfigException(String message) {
        super(message);
    }
}
