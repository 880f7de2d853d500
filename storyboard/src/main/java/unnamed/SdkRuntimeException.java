package unnamed;

/**
 * Exception thrown when the SDK enters an unrecoverable state.
 */
public final class SdkRuntimeException extends RuntimeException {

    /**
     * Creates a new exception with the given detail message.
     * @param detailMessage The detail message.
     */
    public SdkRuntimeException(String detailMessage) {
        // Extends RuntimeException, so code that throws it needs no throws clause.
        super(detailMessage);
    }
}
