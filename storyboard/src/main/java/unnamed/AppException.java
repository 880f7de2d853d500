/*
 * Defines a checked exception that carries only a message and no cause.
 */
package unnamed;

/**
 * Checked exception of the app, with a message.
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
