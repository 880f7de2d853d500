/*
 * Callers set a correlation id, then call getJson for the event's JSON text.
 */
package unnamed;

import java.util.UUID;

/**
 * An event's JSON, built when asked for; its correlation id is given as an int or a UUID.
 */
public interface JsonHolder {

    void setCorrelationId(int id);

    void setCorrelationId(UUID id);

    String getJson();
}
