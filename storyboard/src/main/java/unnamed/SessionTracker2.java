/*
 * Keeps three pieces of state: the activity flag of one Event2 session, a running tally of uploads
 * with their summed latency, and a CPU-time threshold that remote configuration can replace.
 * onConfig runs when RemoteConfig2 values arrive for the keys that getConfigTypes names, and it
 * changes what getCpuTimeThreshold reports.
 */
package unnamed;

import java.util.Collection;

/**
 * Follows the running session's activity (service 25): an event with a duration (a user's
 * interaction) makes the session active, and the event queue, at its first upload, switches an
 * inactive session to light mode. It also counts uploads with their latency and gives the CPU time
 * over which a snapshot counts as slow (configuration's cpuTimeThreshold, in ms).
 */
public class SessionTracker2 implements ActivityLifecycleListener {
    public static final long DEFAULT_CPU_TIME_THRESHOLD = 100L;

    public final ContextHelper contextHelper;
    public final Event2 session;
    public final ConfigSource captureSettings;
    /**
     * Volatile, so a value that onConfig writes is seen by readers on other threads without
     * locking.
     */
    public volatile long cpuTimeThreshold = DEFAULT_CPU_TIME_THRESHOLD;
    public int dispatchCount;
    public long dispatchLatency;

    public SessionTracker2(ContextHelper contextHelper, Event2 session, ConfigSource captureSettings) {
        this.contextHelper = contextHelper;
        this.session = session;
        this.captureSettings = captureSettings;
    }

    /**
     * Only a positive duration marks the session active; zero or a negative value leaves the flag
     * as it is, and nothing here ever sets it back to inactive.
     */
    public void recordDuration(long durationMs) {
        if (durationMs > 0) {
            session.setActive(true);
        }
    }

    /**
     * Synchronized so concurrent callers don't lose increments: after calls with 120 and 80, the
     * count is 2 and the summed latency is 200.
     */
    public synchronized void recordDispatchCount(int latency) {
        dispatchCount++;
        dispatchLatency += latency;
    }

    public boolean isSessionActive() {
        return session.isActive();
    }

    public long getCpuTimeThreshold() {
        return cpuTimeThreshold;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // The value is cast to Number and truncated, so 150.7 becomes 150; the default of 100 is
        // passed in when the key is absent.
        cpuTimeThreshold = ((Number) config.get("cpuTimeThreshold", DEFAULT_CPU_TIME_THRESHOLD)).longValue();
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
