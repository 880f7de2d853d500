/*
 * Lists feature flags, each carrying a fixed sample percentage; the declared values run from 0 to
 * 100.
 */
package unnamed;

public enum Feature2 {
    rawCapture(0),
    contentCapture(100),
    okhttpCapture(0),
    cpuProfiling(100),
    persistence(100),
    anrDetection(0),
    locationReporting(100),
    uploadByIds(0),
    batchReporting(100),
    clickmap(20),
    performanceThresholds(100),
    threadExecutor(0),
    maskingInfo(0);

    public final int samplePercent;

    Feature2(int samplePercent) {
        this.samplePercent = samplePercent;
    }

    /**
     * Builds a fresh array on each call, so callers may change it without affecting others. Its
     * order matches the declaration order.
     */
    public static Feature2[] all() {
        return new Feature2[] {
                rawCapture,
                contentCapture,
                okhttpCapture,
                cpuProfiling,
                persistence,
                anrDetection,
                locationReporting,
                uploadByIds,
                batchReporting,
                clickmap,
                performanceThresholds,
                threadExecutor,
                maskingInfo
        };
    }
}
