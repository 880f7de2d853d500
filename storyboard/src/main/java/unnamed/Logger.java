/*
 * Each call passes a level character, a format string and its parameters; logException also
 * carries a throwable.
 */
package unnamed;

/**
 * The SDK's logger. Levels are characters: 'v', 'd', 'i', 'w', 'e', and 's' for messages that are
 * also reported as events. Messages are format strings with their parameters.
 */
public interface Logger {
    /**
     * params is varargs, so a call without parameters passes an empty array.
     */
    void log(char level, String msg, Object... params);

    void logException(char level, String msg, Throwable throwable, Object... params);

    /** Whether costly debug details are worth computing before they are logged. */
    boolean isDebugEnabled();

    String dump(byte[] memoryDump);

    void flush();

    void registerType(Class type);
}
