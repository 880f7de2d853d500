/*
 * Checks the TransferStats averages, each an integer division of summed values by their own count,
 * with zero for an empty tracker.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransferStatsTest {

    /** Averages divide by their own counts (0 with none); non-positive bit rates are not counted. */
    @Test
    public void averagesTransfers() {
        TransferStats stats = new TransferStats();
        assertEquals(0, stats.averageBitsPerMs());

        stats.addBits(7);
        stats.addBits(0);
        stats.addBits(2);
        stats.addScreenshotDuration(10);
        stats.addScreenshotDuration(15);
        stats.incrementScreenshotSample();

        // 7 and 2 are counted and 0 is skipped, so (7 + 2) / 2 = 4 with the remainder dropped; the
        // screenshot durations give 25 / 2 = 12.
        assertEquals(4, stats.averageBitsPerMs());
        assertEquals(2, stats.getNetCount());
        assertEquals(12, stats.averageScreenshotDuration());
        // One sample increment against two screenshot durations gives 0.5.
        assertEquals(0.5f, stats.averageScreenshotSample(), 0f);
    }
}
