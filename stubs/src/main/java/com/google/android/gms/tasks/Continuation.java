// Stand-in for play-services-tasks' com.google.android.gms.tasks.Continuation.
package com.google.android.gms.tasks;

/** Turns a completed task into the result of the task that follows it. */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
