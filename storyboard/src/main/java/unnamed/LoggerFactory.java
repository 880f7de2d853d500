/*
 * Both methods return the one static instance, made at class load with Locale.US; getLogger
 * ignores its type argument.
 */
package unnamed;

import java.util.Locale;

/**
 * Gives the process-wide SDK logger, a RemoteLogger, to every class.
 */
public abstract class LoggerFactory {
    public static final RemoteLogger logger = new RemoteLogger(Locale.US, false);

    public static Logger getLogger(Class type) {
        return logger;
    }

    /** The same logger, for the agent that also registers it as a listener. */
    public static Logger createLogger() {
        return logger;
    }
}
