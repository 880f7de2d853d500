// Stand-in for androidx.work.WorkRequest (AndroidX WorkManager, not reachable here): a unit of work
// to enqueue.
package unnamed;

/** A unit of work to enqueue. */
public class WorkRequest {
}
