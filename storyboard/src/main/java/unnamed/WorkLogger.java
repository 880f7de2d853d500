/*
 * Holds one process-wide logger behind a synchronized getInstance and setInstance, builds tags
 * prefixed "WM-", and lets AndroidLogger filter calls by Android log priority before passing
 * warnings and errors to android.util.Log. setInstance may replace the logger at any time;
 * getInstance builds the default only when none is set.
 */
package unnamed;

import android.util.Log;

/**
 * Process-wide logger. A default at level 3 is created on first use unless setInstance ran
 * earlier.
 */
public abstract class WorkLogger {
    public static final int MAX_TAG_LENGTH = 20;
    public static WorkLogger instance = null;

    /**
     * The level is not kept here; each subclass stores its own.
     */
    public WorkLogger(int loggingLevel) {
    }

    /**
     * Synchronized so that only one default instance is created.
     */
    public static synchronized WorkLogger getInstance() {
        if(instance == null) {
            instance = new WorkLogger.AndroidLogger(Log.DEBUG);
        }

        return instance;
    }

    public static synchronized void setInstance(WorkLogger logger) {
        // Passing null makes the next getInstance build a fresh default.
        instance = logger;
    }

    /**
     * The prefix is cut to 20 chars after "WM-", so a tag is at most 23 chars, matching the
     * builder's capacity. For example, a 25-char prefix keeps its first 20.
     */
    public static String createTag(String thePrefix) {
        int length = thePrefix.length();
        StringBuilder retBuilder = new StringBuilder(23);
        retBuilder.append("WM-");
        // A prefix of exactly 20 chars is kept whole, as in the else branch; "Processor" gives
        // "WM-Processor". A null prefix throws NullPointerException.
        if(length >= MAX_TAG_LENGTH) {
            retBuilder.append(thePrefix.substring(0, MAX_TAG_LENGTH));
        } else {
            retBuilder.append(thePrefix);
        }

        return retBuilder.toString();
    }

    /**
     * Throwables arrive as a possibly empty array, and the subclass checks also accept null.
     */
    public abstract void debug(String tag, String message, Throwable... throwables);

    public abstract void error(String tag, String message, Throwable... throwables);

    public abstract void info(String tag, String message, Throwable... throwables);

    public abstract void verbose(String tag, String message, Throwable... throwables);

    public abstract void warning(String tag, String message, Throwable... throwables);

    /**
     * Levels follow android.util.Log priorities, from VERBOSE 2 to ERROR 6. A call is handled only
     * when its priority is at least level; with level 3, verbose is dropped.
     */
    public static class AndroidLogger extends WorkLogger {
        /**
         * Public and mutable; a change takes effect on the next call, with no lock.
         */
        public int level;

        public AndroidLogger(int loggingLevel) {
            super(loggingLevel);
            this.level = loggingLevel;
        }

        @Override
        public void verbose(String tag, String message, Throwable... throwables) {
            // With the default level 3 this branch is never entered.
            if(this.level <= Log.VERBOSE) {
                if(throwables != null && throwables.length >= 1) {
                    Throwable throwable = throwables[0];
                }

            }
        }

        @Override
        public void debug(String tag, String message, Throwable... throwables) {
            if(this.level <= Log.DEBUG) {
                if(throwables != null && throwables.length >= 1) {
                    Throwable throwable = throwables[0];
                }

            }
        }

        @Override
        public void info(String tag, String message, Throwable... throwables) {
            if(this.level <= Log.INFO) {
                if(throwables != null && throwables.length >= 1) {
                    Throwable throwable = throwables[0];
                }

            }
        }

        @Override
        public void warning(String tag, String message, Throwable... throwables) {
            // Level 5 or lower lets warnings through: the default 3 does, 6 (ERROR) does not.
            if(this.level <= Log.WARN) {
                if(throwables != null && throwables.length >= 1) {
                    // Only the first throwable is passed on; any others are ignored.
                    Log.w(tag, message, throwables[0]);
                } else {
                    Log.w(tag, message);
                }

            }
        }

        @Override
        public void error(String tag, String message, Throwable... throwables) {
            // Errors pass at any level up to 6, so only a level above ERROR silences them.
            if(this.level <= Log.ERROR) {
                if(throwables != null && throwables.length >= 1) {
                    Log.e(tag, message, throwables[0]);
                } else {
                    Log.e(tag, message);
                }

            }
        }
    }
}
