/*
 * Hook for decorating tasks; each method returns the task to submit in place of the original.
 */
package unnamed;

import java.util.concurrent.Callable;

/**
 * Wraps tasks before an executor runs them, e.g. to carry context across threads.
 */
public interface ExecutorDecorator {
    Runnable wrapRunnable(Runnable task);

    Callable wrapCallable(Callable task);
}
