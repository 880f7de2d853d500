/*
 * Declares the logging calls a caller uses: plain, parameterized and context events, timings,
 * errors carrying a throwable, per-category consent, and a check whether a category is enabled.
 */
package unnamed;

import java.util.Map;

public interface EventLogger {
    void logEvent(String category, String action);

    void logEventWithParams(String category, String action, Map params);

    void setConsent(String category, String type, boolean granted);

    boolean isEnabled(String category);

    void logTiming(String category, String variable, String value);

    void logEventWithContext(String identifier, String category, Map params);

    void logError(String errorType, String message, Throwable throwable, Map params);
}
