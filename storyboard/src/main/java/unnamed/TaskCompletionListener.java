/*
 * A callback that receives the Play services Task once it has completed.
 */
package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Told when a task completes.
 */
public interface TaskCompletionListener {
    void onComplete(Task task);
}
