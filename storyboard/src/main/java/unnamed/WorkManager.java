package unnamed;

import android.content.Context;

import androidx.work.Configuration;

import java.util.Collections;
import java.util.List;

/**
 * A class to schedule your work with the OS.
 */
public abstract class WorkManager {
    /**
     * Gets an instance of {@link WorkManager}.
     * <p>
     * WorkManager must be properly initialized.  If WorkManager is used before it is
     * initialized, then an {@link IllegalStateException} will be thrown.
     * <p>
     * If you need to initialize WorkManager manually, you should use <p><pre>
     * {@code
     * WorkManager.initialize(context, configuration);
     * }
     * </pre></p>
     *
     * @return the singleton instance of {@link WorkManager}
     * @see #getInstance(Context)
     * @see #initialize(Context, Configuration)
     */
    public static WorkManager getInstance() {
        // This overload has no Context and cannot create the instance itself, so a null result is
        // reported as misuse instead of being returned to the caller.
        WorkManagerImpl instance = WorkManagerImpl.getInstance();
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("WorkManager is not initialized properly.  The most likely cause is "
                    + "that you disabled WorkManagerInitializer in your manifest but forgot to call "
                    + "WorkManager#initialize in your Application#onCreate or a ContentProvider.");
        }
    }

    /**
     * Gets an instance of {@link WorkManager} for the given context.
     *
     * @param context The context to use
     * @return the singleton instance of {@link WorkManager}
     * @see #initialize(Context, Configuration)
     */
    public static WorkManager getInstance(Context context) {
        // Unlike getInstance(), there is no null check here; whatever the implementation returns
        // is passed through.
        return WorkManagerImpl.getInstance(context);
    }

    /**
     * Initializes the singleton instance of {@link WorkManager} with a custom configuration.
     *
     * @param context       The context to use for initialization
     * @param configuration The desired configuration to use
     */
    public static void initialize(Context context, Configuration configuration) {
        // Until the implementation holds an instance, the no-argument getInstance() throws
        // IllegalStateException.
        WorkManagerImpl.initialize(context, configuration);
    }

    /**
     * Enqueues a single {@link WorkRequest}.
     *
     * @param workRequest The {@link WorkRequest} to enqueue
     * @return An {@link Operation} for the enqueued work
     */
    public final Operation enqueue(WorkRequest workRequest) {
        // Single requests share the batch path. The list is immutable, so implementations of the
        // list form must not modify it. The method is final, so subclasses implement only the list
        // form.
        return enqueue(Collections.singletonList(workRequest));
    }

    /**
     * Enqueues one or more items for background processing.
     *
     * @param workRequests One or more {@link WorkRequest} instances to enqueue
     * @return An {@link Operation} for the enqueued work
     */
    public abstract Operation enqueue(List<? extends WorkRequest> workRequests);

    /**
     * Enqueues a single request under the given {@code uniqueWorkName}.
     *
     * @param uniqueWorkName  A unique name by which to identify this chain of work
     * @param existingWorkPolicy Policy to be used in the event that there is
     *                           previous work with the same {@code uniqueWorkName}
     * @param work            A single request to enqueue
     * @return An {@link Operation} for the enqueued work
     */
    public Operation enqueueUniqueWork(
            String uniqueWorkName,
            ExistingWorkPolicy existingWorkPolicy,
            WorkRequest2 work) {
        // The request is wrapped in an immutable one-element list, so implementations of the list
        // overload must not add to it or remove from it.
        return enqueueUniqueWork(uniqueWorkName, existingWorkPolicy, Collections.singletonList(work));
    }

    /**
     * Enqueues a chain of items under the same {@code uniqueWorkName}.
     *
     * @param uniqueWorkName The unique name by which to identify the chain of work
     * @param existingWorkPolicy      The {@link ExistingWorkPolicy} to use in case work with the same
     *                             {@code uniqueWorkName} exists
     * @param work           The requests to enqueue
     * @return An {@link Operation} for the enqueued work
     */
    public abstract Operation enqueueUniqueWork(
            String uniqueWorkName,
            ExistingWorkPolicy existingWorkPolicy,
            List<WorkRequest2> work);

    /**
     * Gets a {@link ListenableFuture} for the work with the given unique name.
     *
     * @param workName A chain of {@code WorkRequest}s' unique name
     * @return A {@link ListenableFuture} for that work
     */
    public abstract ListenableFuture
        getWorkInfosForUniqueWork(String workName);

}
