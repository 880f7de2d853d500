/*
 * Binder base that registers itself under the given descriptor and hands incoming calls to the
 * subclass's dispatchTransaction.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

abstract public class BinderStub extends Binder implements IInterface {
    abstract public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    public BinderStub(final String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
        // System codes above LAST_CALL_TRANSACTION try Binder's own handling first, and unhandled
        // ones still reach dispatchTransaction; app codes must carry the matching interface token,
        // or enforceInterface throws SecurityException.
        if(code > LAST_CALL_TRANSACTION) {
            if(super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }

        return dispatchTransaction(code, data, reply, flags);
    }
}
