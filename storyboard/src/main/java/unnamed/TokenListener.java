/*
 * Receives the auth token and the per-host session tokens that come back from upload responses.
 */
package unnamed;

import java.util.Map;

/**
 * Takes the tokens that the server returns with an upload (service 15).
 */
public interface TokenListener {
    void setAuthToken(String token);

    /** tokens of the session's own host when primary, else of the additional host. */
    void setSessionTokens(Map tokens, boolean primary);
}
