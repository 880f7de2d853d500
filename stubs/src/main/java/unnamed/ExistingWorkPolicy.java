// Stand-in for androidx.work.ExistingWorkPolicy (AndroidX WorkManager, not reachable here): what
// enqueueing unique work does when work of that name is already there.
package unnamed;

/** REPLACE drops the old chain, KEEP keeps it and ignores the new work, APPEND adds after it. */
public enum ExistingWorkPolicy {
    REPLACE,
    KEEP,
    APPEND
}
