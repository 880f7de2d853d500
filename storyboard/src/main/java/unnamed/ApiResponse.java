/*
 * Defines a closeable response whose body can be read whole or as a stream, along with a success
 * flag and a message.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface ApiResponse extends Closeable {

    String getBody();

    InputStream getBodyStream() throws IOException;

    boolean isSuccessful();

    String getMessage();
}
