/*
 * Wraps the SDK Logger so that each Channel writes messages at one fixed level character.
 */
package unnamed;

/**
 * The log of a RemoteServiceClient, by level, over the SDK's logger.
 */
public final class ServiceLog {
    public final Logger logger;

    public ServiceLog(Logger logger) {
        this.logger = logger;
    }

    public Channel debug() {
        // Makes a new Channel on each call; being an inner class, it logs through this log's
        // logger.
        return new Channel('d');
    }

    /** Messages of one level. */
    public final class Channel {
        public final char level;

        Channel(char level) {
            this.level = level;
        }

        public void log(String message) {
            logger.log(level, message);
        }
    }
}
