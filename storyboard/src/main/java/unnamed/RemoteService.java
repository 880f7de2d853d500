package unnamed;

import android.os.IInterface;

/**
 * The remote analytics service, reached through the binder it returns.
 */
public interface RemoteService extends IInterface {
}
