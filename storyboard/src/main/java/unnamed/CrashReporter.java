/*
 * Sends caught, non-fatal exceptions to the event store through UncaughtExceptionReporter, with
 * the work done on an executor.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Reports exceptions the agent caught (not fatal) to the session's event store, off the caller's
 * thread.
 */
public class CrashReporter {
    public final Executor executor;
    public final UncaughtExceptionReporter reporter;
    public final SessionIdHolder sessionIdHolder;

    public CrashReporter(Executor executor, EventRouter store, SessionIdHolder sessionIdHolder) {
        this.executor = executor;
        this.reporter = new UncaughtExceptionReporter(store);
        this.sessionIdHolder = sessionIdHolder;
    }

    /** Nothing is reported before the first session. */
    public void report(Throwable throwable) {
        // No session id yet means there is no session to attach the report to.
        if (sessionIdHolder.getSessionId() == null) {
            return;
        }
        // Taken here, on the caller's thread, so the report names the thread where the exception
        // was caught rather than the executor's thread.
        Thread thread = Thread.currentThread();
        executor.execute(() -> reporter.report(thread, throwable, false));
    }
}
