/*
 * Declares one logging method per severity, from trace and verbose up to wtf, plus isLoggable,
 * which answers for an int level whether that level would be logged.
 */
package unnamed;

/**
 * Logging by tag and level; the methods taking a Throwable pass it along with the message.
 */
public interface LoggingDelegate {
    void logWarnWithThrowable(String tag, String msg, Throwable tr);

    void logWarn(String tag, String msg);

    /**
     * Unlike the other methods without the WithThrowable suffix, this one also takes a Throwable.
     */
    void logInfo(String tag, String msg, Throwable tr);

    void logDebug(String tag, String msg);

    void logVerbose(String tag, String msg);

    void logError(String tag, String msg);

    void logDebugWithThrowable(String tag, String msg, Throwable tr);

    void logTrace(String tag, String msg);

    void logErrorWithThrowable(String tag, String msg, Throwable tr);

    boolean isLoggable(int lvl);

    void logWtf(String tag, String msg);
}
