/*
 * Measures elapsed milliseconds from a start taken with SystemClock.elapsedRealtimeNanos, a clock
 * that keeps counting while the device sleeps.
 */
package unnamed;

import android.os.SystemClock;

public abstract class TimeUtils {
    public static final double NANOS_TO_MS = 1 / Math.pow(10, 6);
    public static double elapsedMs(long startNs) {
        return (nowNanos() - startNs) * NANOS_TO_MS;
    }

    public static long nowNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }
}
