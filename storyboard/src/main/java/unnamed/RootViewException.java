/*
 * Unchecked, so callers that read window roots need not declare it.
 */
package unnamed;

/**
 * The window roots can't be read.
 */
public class RootViewException extends RuntimeException {
    public RootViewException(String message) {
        super(message);
    }
}
