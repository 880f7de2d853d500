/*
 * Runs a state's work only while that state is still the ConnectionManager's current one.
 */
package unnamed;

/**
 * Work that a connection state posts to the ConnectionManager's handler; it runs under the lock, and only if that
 * state is still the current one.
 */
public abstract class StateTask {
    public final ApiClientState state;

    public StateTask(ApiClientState state) {
        this.state = state;
    }

    public abstract void run();

    /**
     * The identity check drops tasks posted by a state that has since been replaced. Unlocking in
     * finally releases the lock even when run throws.
     */
    public final void execute(ConnectionManager manager) {
        manager.lock.lock();
        try {
            if (manager.currentState == state) {
                run();
            }
        } finally {
            manager.lock.unlock();
        }
    }
}
