// Stand-in for play-services-tasks' com.google.android.gms.tasks.Task (a result that arrives later).
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/** A result that arrives later; listeners run on the executor they were added with. */
public abstract class Task<TResult> {

    /** Runs the listener on the executor once the task has succeeded (at once if it already has). */
    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener);
}
