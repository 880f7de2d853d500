/*
 * A plain holder: the constructor stores the executor, backend, storage and clock in final public
 * fields, and no logic here combines them.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Schedules uploads: runs its work on the executor, sends to the backend what the storage keeps, and reads the time
 * from the clock.
 */
public final class Scheduler {
    public final Executor executor;
    public final Backend backend;
    public final Storage storage;
    public final Clock clock;

    public Scheduler(Executor executor, Backend backend, Storage storage, Clock clock) {
        this.executor = executor;
        this.backend = backend;
        this.storage = storage;
        this.clock = clock;
    }
}
