// Stand-in for androidx.work.Operation (AndroidX WorkManager, not reachable here): the result of
// enqueueing work.
package unnamed;

/** The outcome of an enqueue. */
public final class Operation {
}
