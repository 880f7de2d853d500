package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Play services' side of proxy notifications; the caller hands it in.
 */
public interface ProxyRegistrar {
    /** Asks Play services to keep (or stop keeping) proxied notifications; the task succeeds once it has. */
    Task setRetention(boolean retain);
}
