/*
 * Declares a Binder interface with no calls of its own, only the descriptor-based plumbing to pass
 * an object between processes. Stub is the local side and registers itself under the descriptor.
 * asInterface hands back that local object within the same process, or wraps a remote binder in
 * Proxy otherwise.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface identified by the IObjectWrapper descriptor.
 */
public interface IObjectWrapper extends IInterface {

    abstract class Stub extends Binder implements IObjectWrapper {
        public Stub() {
            attachInterface(this, "com.google.android.youtube.player.internal.dynamic.IObjectWrapper");
        }

        /**
         * A null binder yields null, a local object registered under the same descriptor is
         * returned as is, and anything else is wrapped in a Proxy.
         */
        public static IObjectWrapper asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            IInterface iinterface = b.queryLocalInterface("com.google.android.youtube.player.internal.dynamic.IObjectWrapper");
            if (iinterface != null && iinterface instanceof IObjectWrapper) {
                return (IObjectWrapper) iinterface;
            }
            return new Proxy(b);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only the interface query is answered here, by writing the descriptor; every other
            // code goes to Binder's default handling.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString("com.google.android.youtube.player.internal.dynamic.IObjectWrapper");
            return true;
        }

        public static final class Proxy implements IObjectWrapper {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }
        }
    }
}
