/*
 * Writes some content to a given output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
    void writeTo(OutputStream os) throws IOException;
}
