/*
 * Builds ItemCounters that say how many events from the front of a list fit within a byte budget.
 */
package unnamed;

/**
 * Size budgets for event batches.
 */
public abstract class AgentMetadataUtils {

    /**
     * A budget of maxBytes: counts the leading events whose sizes sum to at most maxBytes (0 when
     * the first event alone is larger).
     */
    public static ItemCounter createLimiter(final int maxBytes) {
        return events -> {
            long total = 0;
            int count = 0;
            for (Event event : events) {
                total += event.getSize();
                // Counting stops at the first event that overflows the budget, even if later,
                // smaller events would fit. For example, a budget of 100 with sizes 40, 50 and 30
                // gives 2 (the sum runs 40, then 90, then 120 > 100). The long sum cannot wrap on
                // int sizes.
                if (total > maxBytes) {
                    break;
                }
                count++;
            }
            return count;
        };
    }

    /** The upload batch budget of a configuration (a RemoteConfig2): eventsBatchSizeLimitBytes, 424288 by default. */
    public static ItemCounter fromRemoteConfig(Object remoteConfig) {
        RemoteConfig2 config = (RemoteConfig2) remoteConfig;
        return createLimiter(config.hasKey("eventsBatchSizeLimitBytes") ? (int) config.get("eventsBatchSizeLimitBytes", 424288) : 424288);
    }
}
