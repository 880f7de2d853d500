/*
 * A source of CPU samples that collects them, reports whether it can, and hands them out.
 */
package unnamed;

import java.util.List;

public interface CpuSampleSource {

    void collectCpuSamples();

    boolean isCpuSupported();

    /**
     * Returns a raw List, so callers must cast each element they read.
     */
    List getCpuSamples();


}
