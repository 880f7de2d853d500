/*
 * Robolectric tests for a client that connects several API modules and runs calls against them.
 * add() ties each fake client to its ConnectionModule and registers it in the shared api map,
 * client map and module list, and newClient() builds ApiClientImpl on the main looper from those
 * collections. Calls record their name in ran or throw DeadObjectException. Tests drive the
 * modules' connection callbacks by hand to check queuing while connecting, reconnecting after a
 * suspension or a dead binder, and the handling of failed required and optional APIs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.DeadObjectException;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Names of calls that actually executed, in execution order.
     */
    private final List<String> ran = new ArrayList<>();
    /**
     * LinkedHashMap keeps APIs in the order they were added, each with a null value.
     */
    private final Map<Api, Object> apis = new LinkedHashMap<>();
    private final Map<Api.AnyClientKey, Api.Client> clients = new HashMap<>();
    private final ArrayList<ConnectionModule> modules = new ArrayList<>();

    /** A client that connects at once when `answers`, and reports to its module. */
    private static final class FakeClient implements Api.Client {
        /**
         * Module told of connection success. add() sets it before any connect() can run.
         */
        ConnectionModule module;
        /**
         * False leaves the connection pending, so a test can complete it by hand.
         */
        boolean answers = true;
        boolean connected;
        /**
         * Counts connect() calls, which is how tests see reconnects.
         */
        int connects;

        @Override
        public void connect() {
            connects++;
            if (answers) {
                connected = true;
                module.onConnected(null);
            }
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            // Each client prints its state after the prefix, and the manager's dump is expected to
            // show it indented under the API name.
            writer.println(prefix + "connected=" + connected);
        }
    }

    /**
     * A call bound to one API's client key. It runs by recording its name, or it throws
     * DeadObjectException when dies is set. It never sets a result, so a call that ran stays
     * pending.
     */
    private final class Call extends a {
        final String name;
        final boolean dies;

        Call(Api api, String name, boolean dies) {
            super(api.getClientKey());
            this.name = name;
            this.dies = dies;
        }

        @Override
        protected void doExecute(Api.Client client) throws DeadObjectException {
            if (dies) {
                throw new DeadObjectException();
            }
            ran.add(name);
        }
    }

    /**
     * Registers an API under a fresh client key. The optional flag goes to its module and decides
     * whether that API's failure ends the whole connection attempt.
     */
    private Api add(String name, FakeClient client, boolean optional) {
        Api api = new Api(name, new Api.AnyClientKey());
        client.module = new ConnectionModule(api, optional);
        apis.put(api, null);
        clients.put(api.getClientKey(), client);
        modules.add(client.module);
        return api;
    }

    private ApiClientImpl newClient() {
        return new ApiClientImpl(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), apis, clients, modules);
    }

    @Test
    public void callsQueuedWhileConnectingRunOnceConnectedAndDisconnectFailsTheQueue() {
        FakeClient client = new FakeClient();
        // The client will not answer, so connect() leaves the manager still connecting.
        client.answers = false;
        Api api = add("maps", client, false);
        ApiClientImpl impl = newClient();

        impl.connect();
        Call first = new Call(api, "first", false);
        // A call made while connecting is queued rather than run.
        impl.execute(first);
        assertTrue(ran.isEmpty());
        assertFalse(impl.manager.isConnected());

        // The test completes the connection by hand; onConnected then flushes the queue, so
        // "first" runs.
        client.connected = true;
        client.module.onConnected(null);
        assertTrue(impl.manager.isConnected());
        assertEquals(List.of("first"), ran);
        // Once connected, calls run at once.
        impl.execute(new Call(api, "second", false));
        assertEquals(List.of("first", "second"), ran);
        StringWriter dump = new StringWriter();
        impl.manager.dump("", null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("maps:\n  connected=true"));

        Call queued = new Call(api, "queued", false);
        // Disconnect drops the client and cancels pending calls. "first" ran but never set a
        // result, so it gets RESULT_CANCELED.
        impl.disconnect();
        assertFalse(client.connected);
        assertSame(Status.RESULT_CANCELED, first.getResult());
        // A call made while disconnected is held without running, and the next disconnect cancels
        // it.
        impl.execute(queued);
        impl.disconnect();
        assertSame(Status.RESULT_CANCELED, queued.getResult());
        assertFalse(ran.contains("queued"));
    }

    @Test
    public void aSuspendedOrDeadConnectionIsMadeAgainAndFailsTheCallsThatWereRunning() {
        FakeClient client = new FakeClient();
        Api api = add("location", client, false);
        ApiClientImpl impl = newClient();
        impl.connect();
        Call running = new Call(api, "running", false);
        // The client answers at once, so the call runs immediately. It stays pending with a null
        // result because doExecute sets none.
        impl.execute(running);
        assertNull(running.getResult());

        // After a suspension the manager reconnects at once, making 2 connects in total, and
        // cancels the call that was running.
        client.module.onConnectionSuspended(2);
        assertEquals(2, client.connects);
        assertTrue(impl.manager.isConnected());
        assertSame(Status.RESULT_CANCELED, running.getResult());

        // A DeadObjectException does not reconnect right away. The reconnect is posted to the main
        // looper, so connects stays 2 until idle() runs it.
        impl.execute(new Call(api, "dies", true));
        assertEquals(2, client.connects);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, client.connects);
        assertTrue(impl.manager.isConnected());
    }

    @Test
    public void failedApisEndTheAttemptOrFailTheirCallsWhenOptional() {
        FakeClient required = new FakeClient();
        FakeClient optional = new FakeClient();
        required.answers = false;
        optional.answers = false;
        add("required", required, false);
        Api optionalApi = add("optional", optional, true);
        ApiClientImpl impl = newClient();
        impl.connect();

        // An optional API's failure does not end the attempt; the manager still waits for the
        // required one.
        optional.module.onConnectionFailed(new ConnectionResult(2));
        assertFalse(impl.manager.isConnected());
        required.connected = true;
        required.module.onConnected(null);
        assertTrue(impl.manager.isConnected());
        Call call = new Call(optionalApi, "optional", false);
        impl.execute(call);
        // Calls on the failed optional API get status code 17 without running.
        assertEquals(17, call.getResult().getStatusCode());
        assertTrue(ran.isEmpty());

        impl.disconnect();
        impl.connect();
        // A required API's failure ends the attempt, and its ConnectionResult is kept so the error
        // code 7 can be read back.
        required.module.onConnectionFailed(new ConnectionResult(7));
        assertFalse(impl.manager.isConnected());
        assertEquals(7, impl.manager.connectionResult.getErrorCode());
    }
}
