/*
 * A Binder interface with two remote calls, one that sets an enabled flag and one that returns a
 * service binder. Stub.asInterface turns an IBinder into this interface, using an in-process
 * implementation when the binder has one and a Proxy otherwise. Each Proxy call writes the
 * interface token and its arguments to a Parcel, makes a blocking transaction with its own code,
 * rethrows any remote exception and recycles both parcels.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface YouTubeService extends IInterface {
    void setEnabled(boolean enabled) throws RemoteException;

    IBinder getServiceBinder() throws RemoteException;

    abstract class Stub extends Binder implements YouTubeService {
        /**
         * Converts a binder into the service interface, using a local implementation
         * when there is one and a proxy otherwise. Returns null for a null binder.
         */
        public static YouTubeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.google.android.youtube.player.internal.IYouTubeService");
                // A local object is used directly, which skips parceling for in-process calls.
                if (iin != null && iin instanceof YouTubeService) {
                    return (YouTubeService) iin;
                } else {
                    return new YouTubeService.Stub.Proxy(obj);
                }
            }
        }

        public static final class Proxy implements YouTubeService {
            public IBinder remote;

            public Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public final IBinder getServiceBinder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.youtube.player.internal.IYouTubeService");
                    // Transaction code 1 has to match the code the remote side expects for this
                    // call; flags 0 makes the call wait for the reply.
                    remote.transact(1, data, reply, 0);
                    // Rethrows an exception written by the remote side before any result is read.
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    // Recycled in finally so the pooled parcels go back even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.youtube.player.internal.IYouTubeService");
                    // The boolean travels as an int, 1 for true and 0 for false.
                    data.writeInt(enabled ? 1 : 0);
                    // Code 3, unlike the code 1 that getServiceBinder uses.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
