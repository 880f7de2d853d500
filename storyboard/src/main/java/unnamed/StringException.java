/*
 * Exception that carries only a message, which is passed to AppException.
 */
package unnamed;

public class StringException extends AppException {

    public StringException(String message) {
        super(message);
    }
}
