/*
 * Lets a caller change an HttpURLConnection's settings at one point.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * Sets up a connection before it is opened.
 */
public interface ConnectionConfigurer {
    void configure(HttpURLConnection connection);
}
