// Stand-in for androidx.work.OneTimeWorkRequest (AndroidX WorkManager, not reachable here): work
// that runs once.
package unnamed;

/** A request for work that runs once. */
public class WorkRequest2 extends WorkRequest {
}
