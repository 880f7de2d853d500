/*
 * Samples this process's CPU use as a percentage of one core, from utime and stime in
 * /proc/self/stat. Each collectCpuSamples call reads the CPU time, compares it with the previous
 * reading over the elapsed wall time and keeps one sample. getCpuSamples hands back and clears
 * what was kept. Both are synchronized because they share samples and the last reading.
 */
package unnamed;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The CPU source of ProcessMetricsCollector: each {@link #collectCpuSamples} takes the process's CPU time
 * from /proc/self/stat and keeps the share of one core it used since the previous call (percent);
 * {@link #getCpuSamples} hands the samples kept so far to the next event.
 */
public class CpuSampler implements CpuSampleSource {
    public static final Logger LOG = LoggerFactory.getLogger(CpuSampler.class);
    /** Clock ticks per second of /proc times (USER_HZ). */
    public static final long TICKS_PER_SECOND = 100L;

    public final File stat;
    public final List<Integer> samples = new ArrayList<>();
    /**
     * -1 means no reading yet, so the first call only records a baseline.
     */
    public long lastCpuMs = -1L;
    public long lastWallMs;

    public CpuSampler() {
        this(new File("/proc/self/stat"));
    }

    public CpuSampler(File stat) {
        this.stat = stat;
    }

    @Override
    public synchronized void collectCpuSamples() {
        long cpuMs = readCpuMs();
        long wallMs = SystemClock.elapsedRealtime();
        // A failed read keeps the previous baseline, so the next good read measures across the
        // gap.
        if (cpuMs < 0) {
            return;
        }
        // wallMs must advance, or the division would be by zero or a negative time.
        if (lastCpuMs >= 0 && wallMs > lastWallMs) {
            // Example: 500 ms of CPU over 1000 ms of wall time gives 50; a process keeping two
            // cores busy would compute 200 and is capped at 100.
            samples.add((int) Math.min(100L, (cpuMs - lastCpuMs) * 100L / (wallMs - lastWallMs)));
        }
        lastCpuMs = cpuMs;
        lastWallMs = wallMs;
    }

    @Override
    public boolean isCpuSupported() {
        return stat.canRead();
    }

    @Override
    public synchronized List getCpuSamples() {
        List<Integer> drained = new ArrayList<>(samples);
        samples.clear();
        return drained;
    }

    /** utime + stime of the process in ms, or -1 when the file can't be read. */
    public final long readCpuMs() {
        try {
            String line = new String(Files.readAllBytes(stat.toPath()), StandardCharsets.US_ASCII);
            // The command name (field 2) may hold spaces: count fields after its closing ')'.
            String[] fields = line.substring(line.lastIndexOf(')') + 2).trim().split("\\s+");
            // After the ')' the array starts at field 3, so indexes 11 and 12 are fields 14 and 15
            // (utime, stime); 250 + 50 ticks give 3000 ms.
            return (Long.parseLong(fields[11]) + Long.parseLong(fields[12])) * 1000L / TICKS_PER_SECOND;
        } catch (IOException | RuntimeException e) {
            LOG.logException('w', "Can't read the CPU time", e);
            return -1L;
        }
    }
}
