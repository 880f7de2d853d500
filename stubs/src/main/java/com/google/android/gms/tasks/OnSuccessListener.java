// Stand-in for play-services-tasks' com.google.android.gms.tasks.OnSuccessListener.
package com.google.android.gms.tasks;

/** Called with the result of a task that succeeded. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
