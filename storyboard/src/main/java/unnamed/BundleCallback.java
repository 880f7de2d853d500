/*
 * Callback interface, usable over Binder, that receives one Bundle per call.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;

public interface BundleCallback extends IInterface
{
    void onBundleReceived(final Bundle p0);
}
