/*
 * Synchronized per-group counters that are read out and reset in one step.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts what happened during a session (failures, draws ...) by group and key until the counts
 * are drained into an event (service 33).
 */
public class CounterStore {
    public final Map<String, Map<String, Integer>> counts = new HashMap<>();

    public synchronized void increment(String group, String key) {
        Map<String, Integer> groupCounts = counts.get(group);
        if (groupCounts == null) {
            groupCounts = new HashMap<>();
            counts.put(group, groupCounts);
        }
        Integer count = groupCounts.get(key);
        // The first increment of a key stores 1 and each later one adds one, so two calls with
        // ("g", "k") leave 2.
        groupCounts.put(key, count == null ? 1 : count + 1);
    }

    /** The counts so far, {group: {key: count}}, and starts again from none. */
    public synchronized Map<String, Map<String, Integer>> drainCounts() {
        // Only the outer map is copied, but counts is then cleared, so the inner maps pass to the
        // caller whole and later increments start fresh maps.
        Map<String, Map<String, Integer>> drained = new HashMap<>(counts);
        counts.clear();
        return drained;
    }
}
