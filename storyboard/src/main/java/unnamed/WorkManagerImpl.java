/*
 * Keeps work in memory: enqueue appends requests to one list, and enqueueUniqueWork also keeps a
 * named chain, handled by the policy, before passing the new requests to enqueue.
 * getWorkInfosForUniqueWork answers with an already completed future over a copy of a chain. State
 * changes run under the instance lock, and the static instance is created once under the class
 * lock.
 */
package unnamed;

import android.content.Context;

import androidx.work.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The process-wide WorkManager: keeps enqueued work, and unique work chains by name under their
 * ExistingWorkPolicy. Initialised once, by initialize or by the first getInstance(Context).
 */
public class WorkManagerImpl extends WorkManager {
    public static WorkManagerImpl instance;

    public final Context context;
    public final Configuration configuration;
    /**
     * Every request ever enqueued, unique or not; nothing here removes entries.
     */
    public final List<WorkRequest> enqueued = new ArrayList<>();
    public final Map<String, List<WorkRequest2>> uniqueWork = new HashMap<>();

    public WorkManagerImpl(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /** The instance, or null before initialisation. */
    public static synchronized WorkManagerImpl getInstance() {
        return instance;
    }

    /** The instance, initialised with a default configuration when there is none yet. */
    public static synchronized WorkManagerImpl getInstance(Context context) {
        if (instance == null) {
            // A default Configuration is used only when no earlier initialize supplied one.
            initialize(context, new Configuration());
        }
        return instance;
    }

    /** Throws IllegalStateException when already initialised. */
    public static synchronized void initialize(Context context, Configuration configuration) {
        if (instance != null) {
            throw new IllegalStateException("WorkManager is already initialized.");
        }
        // The application context is kept, so the process-wide instance does not hold on to an
        // Activity passed in.
        instance = new WorkManagerImpl(context.getApplicationContext(), configuration);
    }

    @Override
    public synchronized Operation enqueue(List<? extends WorkRequest> workRequests) {
        if (workRequests.isEmpty()) {
            throw new IllegalArgumentException("enqueue needs at least one WorkRequest.");
        }
        enqueued.addAll(workRequests);
        return new Operation();
    }

    @Override
    public synchronized Operation enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy existingWorkPolicy,
            List<WorkRequest2> work) {
        List<WorkRequest2> chain = uniqueWork.get(uniqueWorkName);
        // REPLACE, or a name not seen yet, starts a new chain; KEEP with a chain present changes
        // nothing; any other policy appends. For example, chain [a] with KEEP and [b] stays [a],
        // while another non-REPLACE policy gives [a, b].
        if (chain == null || existingWorkPolicy == ExistingWorkPolicy.REPLACE) {
            chain = new ArrayList<>();
            uniqueWork.put(uniqueWorkName, chain);
        } else if (existingWorkPolicy == ExistingWorkPolicy.KEEP) {
            return new Operation();
        }
        // The chain is changed before enqueue checks the list, so an empty list under REPLACE
        // leaves an empty chain when enqueue throws; enqueue re-enters the lock already held,
        // which Java monitors allow.
        chain.addAll(work);
        return enqueue(work);
    }

    /** A future already holding the requests of the named chain (empty when there is none). */
    @Override
    public synchronized ListenableFuture getWorkInfosForUniqueWork(String workName) {
        List<WorkRequest2> chain = uniqueWork.get(workName);
        CompletableFuture<List<WorkRequest2>> result = CompletableFuture.completedFuture(
                chain == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(chain)));
        return new ListenableFuture<List<WorkRequest2>>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                // The future is already complete, so the listener is scheduled at once on the
                // given executor.
                result.thenRunAsync(listener, executor);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancelling a completed CompletableFuture has no effect and returns false.
                return result.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return result.isCancelled();
            }

            @Override
            public boolean isDone() {
                return result.isDone();
            }

            @Override
            public List<WorkRequest2> get() throws InterruptedException, ExecutionException {
                return result.get();
            }

            @Override
            public List<WorkRequest2> get(long timeout, TimeUnit unit)
                    throws InterruptedException, ExecutionException, TimeoutException {
                return result.get(timeout, unit);
            }
        };
    }
}
