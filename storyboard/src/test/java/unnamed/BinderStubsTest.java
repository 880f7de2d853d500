/*
 * Robolectric tests for Binder stubs and proxies. Each test builds parcels the way a remote caller
 * would, writing the interface token first and rewinding before transact. They check that a stub
 * dispatches only its known transaction code, that a proxy marshals its calls under the interface
 * token and reads results back, and that asInterface returns the local stub for its own binder but
 * wraps any other binder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderStubsTest {
    /**
     * Interface descriptors written as tokens, which must match what each side enforces.
     */
    private static final String CAMERA = "com.google.android.gms.maps.internal.IOnCameraMoveListener";
    private static final String YOUTUBE = "com.google.android.youtube.player.internal.IYouTubeService";

    @Test
    public void cameraMoveStubDispatchesCodeOneOnly() throws RemoteException {
        // A one-element array so the anonymous stub can count calls.
        int[] moves = {0};
        OnCameraMoveListenerStub stub = new OnCameraMoveListenerStub() {
            @Override
            public void onCameraMove() {
                moves[0]++;
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes first because the stub checks it before dispatching.
        data.writeInterfaceToken(CAMERA);
        data.setDataPosition(0);

        // Code 1 dispatches to onCameraMove and writes a no-exception header. readException throws
        // if the reply carries an exception instead.
        assertTrue(stub.transact(1, data, reply, 0));
        assertEquals(1, moves[0]);
        reply.setDataPosition(0);
        reply.readException();

        data.setDataPosition(0);
        // Unknown code 2 is refused with false. The data is rewound first so the token is read
        // from the start again.
        assertFalse(stub.transact(2, data, reply, 0));
        // Querying with its own descriptor returns the stub itself.
        assertSame(stub, stub.queryLocalInterface(CAMERA));
    }

    @Test
    public void youTubeProxyMarshalsItsCalls() throws RemoteException {
        List<String> seen = new ArrayList<>();
        Binder served = new Binder();
        // Plays the service side: it enforces the token, records code 3 with its int argument or
        // any other code as the binder request, writes no exception, and returns the served binder
        // for code 1.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(YOUTUBE);
                seen.add(code == 3 ? "setEnabled " + data.readInt() : "getServiceBinder");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeStrongBinder(served);
                }
                return true;
            }
        };

        YouTubeService service = YouTubeService.Stub.asInterface(remote);
        // The boolean is sent as the int 1, as the recorded "setEnabled 1" shows.
        service.setEnabled(true);
        IBinder got = service.getServiceBinder();

        assertEquals(List.of("setEnabled 1", "getServiceBinder"), seen);
        assertSame(served, got);
        // The proxy holds the remote binder itself, so asBinder returns that same object.
        assertSame(remote, service.asBinder());
    }

    @Test
    public void objectWrapperStubAnswersTheInterfaceQueryAndWrapsForeignBinders() throws RemoteException {
        IObjectWrapper.Stub stub = new IObjectWrapper.Stub() {
        };
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();

        // The interface transaction is answered with the descriptor string.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        reply.setDataPosition(0);
        assertEquals("com.google.android.youtube.player.internal.dynamic.IObjectWrapper", reply.readString());
        assertSame(stub, IObjectWrapper.Stub.asInterface(stub));
        Binder foreign = new Binder();
        // A foreign binder has no local interface, so asInterface wraps it, and asBinder gives
        // back the original binder.
        assertSame(foreign, IObjectWrapper.Stub.asInterface(foreign).asBinder());
    }
}
