/*
 * Tracks nested Android trace sections up to five deep, timing each one and checking that ends
 * match begins by name. Begins past the limit only raise overflow, and later ends consume that
 * count first and return 0.
 */
package unnamed;

import android.os.Trace;

public class TraceTracker {
    public final String[] names = new String[5];
    public final long[] startTimes = new long[5];
    public int depth = 0;

    public int overflow = 0;

    public void beginSection(String name) {
        if (depth == 5) {
            ++overflow;
            return;
        }
        names[depth] = name;
        startTimes[depth] = System.nanoTime();
        Trace.beginSection(name);
        depth++;
    }

    public float endSection(String name) {
        if (overflow > 0) {
            --overflow;
            return 0.f;
        }
        if (--depth == -1) {
            throw new IllegalStateException(
                    "Can't end trace section. There are none."
            );
        }
        // Sections must close in the reverse order of opening. The result is the milliseconds
        // since that section began.
        if (!name.equals(names[depth])) {
            throw new IllegalStateException(
                    "Unbalanced trace call " + name + ". Expected " + names[depth] + "."
            );
        }
        Trace.endSection();
        long elapsed = System.nanoTime() - startTimes[depth];
        return elapsed / 1000000.0f;
    }
}
