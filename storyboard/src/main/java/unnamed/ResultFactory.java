package unnamed;

import java.util.List;

/**
 * Factory used to create {@link LightModeHandler}.
 */

public interface ResultFactory {

    LightModeHandler create();

    /**
     * Raw List parameter, so element types are not checked at compile time.
     */
    LightModeHandler create(List results, boolean forceRecording);

    LightModeHandler create(boolean forceRecording);
}
