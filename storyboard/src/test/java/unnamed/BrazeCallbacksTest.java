/*
 * Tests two adapters that connect Braze callbacks to the rest of the program. ManagerSubscriber
 * passes each triggered event on to a bo.app.lf instance. ValueCallbackAdapter calls a Kotlin
 * function with the BrazeUser from onSuccess and ignores onError.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braze.BrazeUser;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import sun.misc.Unsafe;

public class BrazeCallbacksTest {

    @Test
    public void subscriberHandsTheEventOnToItsManager() {
        bo.app.lf manager = new bo.app.lf();
        ManagerSubscriber subscriber = new ManagerSubscriber(manager);

        subscriber.trigger(new Object());
        assertEquals(Arrays.asList((Object) null), manager.received);

        // A null trigger throws before anything is recorded, so the list still holds only the
        // entry from the first trigger.
        assertThrows(NullPointerException.class, () -> subscriber.trigger(null));
        assertEquals(1, manager.received.size());
    }

    @Test
    public void valueCallbackHandsTheUserToTheFunction() throws Exception {
        // BrazeUser is built only from Braze's internals; the adapter only hands it on.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        // allocateInstance creates a BrazeUser without running any of its constructors, so its
        // fields hold default values. The test only needs an object to compare by identity with
        // assertSame.
        BrazeUser user = (BrazeUser) ((Unsafe) field.get(null)).allocateInstance(BrazeUser.class);
        List<Object> received = new ArrayList<>();
        ValueCallbackAdapter adapter = new ValueCallbackAdapter(value -> {
            received.add(value);
            return Unit.INSTANCE;
        });

        adapter.onSuccess(user);
        // onError must not reach the function, which the size check of 1 below confirms.
        adapter.onError();

        assertEquals(1, received.size());
        assertSame(user, received.get(0));
        // A value that is not a BrazeUser fails the cast before the function runs, so the list
        // keeps its single entry.
        assertThrows(ClassCastException.class, () -> adapter.onSuccess("not a user"));
        assertTrue(received.size() == 1);
    }
}
