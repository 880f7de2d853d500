/*
 * Formats a duration in milliseconds as unit segments such as "1d1h1m1s1ms". appendDuration writes
 * into a builder the caller supplies. formatDuration instead returns a String built in one shared
 * builder while holding that builder's lock.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class DurationFormatter
{

    public static final SimpleDateFormat FORMAT_WITH_MILLIS = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
            Locale.ROOT);

    public static final SimpleDateFormat FORMAT_SECONDS = new SimpleDateFormat("MM-dd HH:mm:ss",
            Locale.ROOT);

    /**
     * formatDuration clears and reuses this single builder while synchronized on it, so any other
     * code that touches it must hold the same lock.
     */
    public static final StringBuilder SHARED_BUILDER = new StringBuilder(33);

    public static String formatDuration(long durationMillis)
    {
        // The lock keeps concurrent calls from clearing or interleaving text in the one shared
        // buffer before toString copies it out.
        synchronized (SHARED_BUILDER)
        {
            SHARED_BUILDER.setLength(0);
            appendDuration(durationMillis, SHARED_BUILDER);
            return SHARED_BUILDER.toString();
        }
    }

    /**
     * Emits units from largest to smallest, reducing the remainder after each, and skips any unit
     * whose value is zero. For example, 90061001 gives "1d1h1m1s1ms", 3600000 gives "1h", and
     * -1500 gives "-1s500ms".
     */
    public static void appendDuration(long durationMillis, StringBuilder builder)
    {
        // Without this case a zero duration would append nothing, because every unit test below
        // would fail.
        if (durationMillis == 0)
        {
            builder.append("0s");
            return;
        }

        builder.ensureCapacity(builder.length() + 27);

        boolean wasMinValue = false;
        if (durationMillis < 0)
        {
            builder.append("-");
            // Negating Long.MIN_VALUE overflows back to itself, so it is clamped to Long.MAX_VALUE
            // and flagged, and the remainder is corrected after the days step.
            if (durationMillis != Long.MIN_VALUE)
            {
                durationMillis = -durationMillis;
            }
            else
            {
                durationMillis = Long.MAX_VALUE;
                wasMinValue = true;
            }
        }

        if (durationMillis >= TimeUnit.DAYS.toMillis(1))
        {
            builder.append(TimeUnit.MILLISECONDS.toDays(durationMillis));
            builder.append("d");
            durationMillis %= TimeUnit.DAYS.toMillis(1);
        }

        // Long.MIN_VALUE's magnitude is Long.MAX_VALUE + 1, so its remainder below one day is one higher
        if (wasMinValue)
        {
            durationMillis = 25975808L;
        }

        if (durationMillis >= TimeUnit.HOURS.toMillis(1))
        {
            builder.append(TimeUnit.MILLISECONDS.toHours(durationMillis));
            builder.append("h");
            durationMillis %= TimeUnit.HOURS.toMillis(1);
        }

        if (durationMillis >= TimeUnit.MINUTES.toMillis(1))
        {
            builder.append(TimeUnit.MILLISECONDS.toMinutes(durationMillis));
            builder.append("m");
            durationMillis %= TimeUnit.MINUTES.toMillis(1);
        }

        if (durationMillis >= TimeUnit.SECONDS.toMillis(1))
        {
            builder.append(TimeUnit.MILLISECONDS.toSeconds(durationMillis));
            builder.append("s");
            durationMillis %= TimeUnit.SECONDS.toMillis(1);
        }

        // Whatever is left is below one second and is printed as raw milliseconds.
        if (durationMillis > 0)
        {
            builder.append(durationMillis);
            builder.append("ms");
        }
    }

}
