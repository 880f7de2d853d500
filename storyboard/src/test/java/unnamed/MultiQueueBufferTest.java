/*
 * Tests a buffer that keeps events in queues per session, hands out batches limited by a byte
 * budget, puts returned events back at the head and can be iterated across every session. event
 * builds an event whose JSON is size ASCII characters, so byte counts can be worked out exactly.
 * drain only iterates, and the counts checked afterwards show that iteration removes nothing. Each
 * batch takes a limiter from createLimiter with a byte budget.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiQueueBufferTest {

    /** An event of the given session whose JSON takes size bytes. */
    private static Event event(String session, int size) {
        // Every 'x' is one byte, so the JSON takes exactly size bytes.
        char[] json = new char[size];
        Arrays.fill(json, 'x');
        return new AnalyticsEventImpl(session, EventType.userEvent, new String(json), null, 0, null, null, 0, null);
    }

    private static List<Event> drain(ItemCollection queue) {
        List<Event> all = new ArrayList<>();
        for (Event event : queue) {
            all.add(event);
        }
        return all;
    }

    /** A batch holds what fits the budget, from one session; the rest stays queued in order. */
    @Test
    public void batchesWithinBudgetAndKeepsTheRest() {
        MultiQueueBuffer queue = new MultiQueueBuffer();
        Event a = event("s1", 40);
        Event b = event("s1", 40);
        Event c = event("s1", 40);
        queue.offerAll(Arrays.asList(a, b, c));

        List<Event> batch = new ArrayList<>();
        // Budget 100: a and b take 80 bytes, and adding c would make 120, so c stays queued.
        queue.drainBatch(batch, AgentMetadataUtils.createLimiter(100));

        assertEquals(Arrays.asList(a, b), batch);
        assertEquals(Arrays.asList(c), drain(queue));
        // Only c's 40 bytes are still counted.
        assertEquals(40, queue.getSizeInBytes());
    }

    /** Events that a failed dispatch returns go back ahead of what was queued since, in their order. */
    @Test
    public void returnedEventsGoBackToTheHead() {
        MultiQueueBuffer queue = new MultiQueueBuffer();
        Event a = event("s1", 10);
        Event b = event("s1", 10);
        Event later = event("s1", 10);
        queue.offer(later);

        // requeue returns true when the returned events are taken back.
        assertTrue(queue.requeue(Arrays.asList(a, b)));

        // A budget of 1000 fits all three 10-byte events; the requeued ones come out first, in
        // their given order.
        assertEquals(Arrays.asList(a, b, later), queue.drain(AgentMetadataUtils.createLimiter(1000)));
        assertTrue(queue.isEmpty());
    }

    /** An event larger than the budget is dropped; the others are neither lost nor handed out twice. */
    @Test
    public void oversizedEventIsDroppedWithoutDuplicates() {
        MultiQueueBuffer queue = new MultiQueueBuffer();
        Event big = event("s1", 500);
        Event small = event("s1", 10);
        queue.offerAll(Arrays.asList(big, small));

        List<Event> batch = new ArrayList<>();
        // big's 500 bytes alone exceed the budget of 100, so it is dropped; the batch ends empty
        // and small waits for the next call.
        queue.drainBatch(batch, AgentMetadataUtils.createLimiter(100));

        assertTrue(batch.isEmpty());
        assertEquals(Arrays.asList(small), drain(queue));
        // The iteration above removed nothing, so small is still counted.
        assertEquals(1, queue.size());
    }

    /** Iteration visits every session's events, also when a session's queue is empty. */
    @Test
    public void iteratesOverEverySession() {
        MultiQueueBuffer queue = new MultiQueueBuffer();
        Event a = event("s1", 10);
        Event b = event("s2", 10);
        queue.offer(a);
        queue.offer(b);
        // Creates an empty queue for s3, which iteration has to step over.
        queue.queueFor("s3");

        List<Event> all = drain(queue);

        assertEquals(2, all.size());
        assertTrue(all.containsAll(Arrays.asList(a, b)));
        // Iteration left both events in place, so the buffer is not empty.
        assertFalse(queue.isEmpty());
    }
}
