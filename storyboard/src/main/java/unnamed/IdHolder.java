package unnamed;

import java.util.UUID;

/**
 * Accepts an id as either an int or a UUID, and exposes it as a String.
 */
public interface IdHolder {

    void setId(int id);

    void setId(UUID id);

    String getId();
}
