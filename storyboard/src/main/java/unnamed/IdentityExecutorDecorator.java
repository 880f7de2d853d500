/*
 * ExecutorDecorator whose wrap methods return the given task itself, adding no behaviour.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class IdentityExecutorDecorator implements ExecutorDecorator {
    @Override
    public final Runnable wrapRunnable(Runnable task) {
        return task;
    }

    @Override
    public final Callable wrapCallable(Callable task) {
        return task;
    }
}
