/*
 * Checks the transport layer's value types and factories: the DroppedEvents builder and its EMPTY
 * constant, their byte serialization, the ReportRecord shortcut builders, and how SchedulerFactory
 * uses its providers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.concurrent.Executor;

public class TransportValuesTest {

    @Test
    public void droppedEventsBuildWithDefaultsAndCarryTheReasonNumber() {
        DroppedEvents dropped = DroppedEvents.builder().setCount(5).setReason(DroppedEvents.Reason.CACHE_FULL).build();

        assertEquals(5, dropped.getCount());
        // CACHE_FULL carries the wire number 2, read back through getNumber.
        assertEquals(2, dropped.getReason().getNumber());
        // EMPTY has count 0 and the unknown reason.
        assertEquals(0, DroppedEvents.EMPTY.getCount());
        assertSame(DroppedEvents.Reason.REASON_UNKNOWN, DroppedEvents.EMPTY.getReason());
    }

    @Test
    public void byteSerializerWritesDroppedEventsAsProtobuf() {
        byte[] bytes = ByteSerializer.serialize(DroppedEvents.builder().setCount(300).setReason(DroppedEvents.Reason.SERVER_ERROR).build());

        // The bytes must match exactly; an all-default value such as EMPTY writes no bytes at all.
        assertArrayEquals(new byte[] {0x08, (byte) 0xAC, 0x02, 0x10, 0x06}, bytes);
        assertArrayEquals(new byte[0], ByteSerializer.serialize(DroppedEvents.EMPTY));
    }

    @Test
    public void reportRecordShortcutsPresetTheirField() {
        byte[] snapshot = {1, 2};
        ReportRecord record = ReportRecord.ofSnapshot(snapshot).setSequence(4).setCounter(9).build();
        ReportRecord session = ReportRecord.ofSession("s-1").setTimestamp(77).build();

        // assertSame shows that the snapshot array is kept as given, not copied.
        assertSame(snapshot, record.getSnapshot());
        assertEquals(4, record.getSequence());
        // The counter is boxed, and the fields a shortcut does not preset stay null.
        assertEquals(Integer.valueOf(9), record.getCounter());
        assertNull(record.getSession());
        assertEquals("s-1", session.getSession());
        assertEquals(77, session.getTimestamp());
        assertNull(session.getSnapshot());
    }

    @Test
    public void schedulerFactoryBuildsANewSchedulerFromItsProvidersEachTime() {
        Executor executor = Runnable::run;
        Backend backend = new Backend() {
        };
        Storage storage = new Storage() {
        };
        Clock clock = new Clock() {
            @Override
            public long now() {
                return 1;
            }

            @Override
            public long nowNanos() {
                return 1;
            }
        };
        // Each provider is a lambda that returns one fixed instance, so the same objects reach
        // every Scheduler.
        SchedulerFactory factory = SchedulerFactory.create(() -> executor, () -> backend, () -> storage, () -> clock);

        Scheduler first = factory.get();

        assertSame(executor, first.executor);
        assertSame(backend, first.backend);
        assertSame(storage, first.storage);
        assertSame(clock, first.clock);
        // get builds a new Scheduler on every call.
        assertNotSame(first, factory.get());
    }
}
