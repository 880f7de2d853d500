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
                if (total > maxBytes) {
                    break;
                }
                count++;
            }
            return count;
        };
    }
}
