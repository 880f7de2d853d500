/*
 * Tests DurationFormatter.formatDuration, which splits a millisecond count into days, hours,
 * minutes, seconds and milliseconds and writes only the units that are not zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    /** Units run from days down to milliseconds and zero units are skipped; 0 gives "0s". */
    @Test
    public void formatsUnitsSkippingZeros() {
        // 90061001 = 86400000 + 3600000 + 60000 + 1000 + 1, which is one of each unit.
        assertEquals("1d1h1m1s1ms", DurationFormatter.formatDuration(90061001L));
        assertEquals("0s", DurationFormatter.formatDuration(0));
        assertEquals("2h5ms", DurationFormatter.formatDuration(7200005L));
    }

    /** A negative duration gets a sign, Long.MIN_VALUE included. */
    @Test
    public void formatsNegativeDurations() {
        assertEquals("-1s500ms", DurationFormatter.formatDuration(-1500L));
        // Long.MIN_VALUE cannot be negated within a long, so this pins the output for the one
        // value whose magnitude overflows.
        assertEquals("-106751991167d7h12m55s808ms", DurationFormatter.formatDuration(Long.MIN_VALUE));
    }
}
