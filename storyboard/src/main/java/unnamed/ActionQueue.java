package unnamed;

import java.util.List;

public interface ActionQueue {

    void process();

    boolean isReady();

    /**
     * Returns a raw List, so callers must cast each element they read.
     */
    List drain();


}
