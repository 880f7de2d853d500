/*
 * An unchecked wrapper for an encryption failure that keeps its message and cause.
 */
package unnamed;

/**
 * Data could not be encrypted.
 */
public class EncryptionException extends RuntimeException {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
