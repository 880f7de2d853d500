package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Told when a task completes.
 */
public interface aq1 {
    void b(Task task);
}
