/*
 * Checks that RemoteServiceClient takes over a bound service only on its own looper. connect marks
 * the connection as connecting; onServiceConnected takes effect only once the main looper runs its
 * queued work, and later connections are ignored while a service is held. Disconnection clears the
 * service, again only after the looper is idled.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceConnectionTest {

    @Test
    public void theFirstConnectedServiceIsHandedOverOnTheClientLooper() {
        RemoteServiceClient client = new RemoteServiceClient(Looper.getMainLooper());
        ComponentName name = new ComponentName("app", "AnalyticsService");
        client.connect(RuntimeEnvironment.getApplication(), new Intent().setComponent(name));
        assertTrue(client.connection.connecting);
        Binder first = new Binder();

        client.connection.onServiceConnected(name, first);
        // Delivery is queued on the client looper, so nothing is connected until idle runs it.
        assertFalse(client.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, client.service.asBinder());
        assertFalse(client.connection.connecting);

        // A second binder is ignored and the first one is kept.
        client.connection.onServiceConnected(name, new Binder());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, client.service.asBinder());

        client.connection.onServiceDisconnected(name);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(client.service);
    }
}
