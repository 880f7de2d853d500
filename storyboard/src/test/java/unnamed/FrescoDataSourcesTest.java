/*
 * Tests two Fresco DataSource implementations. ListenableResult is created as an empty anonymous
 * subclass, and IncreasingQualitySupplier aggregates suppliers listed from best to worst quality.
 * Subscribers are DataSubscribers that record each callback as a string. CallerThreadExecutor runs
 * callbacks on the calling thread, so each call list is complete as soon as the setter returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Supplier;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.datasource.SimpleDataSource;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FrescoDataSourcesTest {

    /** Records each callback as "name:result". */
    static DataSubscriber recorder(List<String> calls) {
        return new DataSubscriber() {
            @Override public void onNewResult(DataSource source) { calls.add("new:" + source.getResult()); }
            @Override public void onFailure(DataSource source) { calls.add("failure:" + source.getFailureCause().getMessage()); }
            @Override public void onCancellation(DataSource source) { calls.add("cancel:" + source.getResult()); }
            @Override public void onProgressUpdate(DataSource source) { calls.add("progress:" + source.getProgress()); }
        };
    }

    /** Subscribers hear progress, each new result, a failure or a cancellation; nothing after the end. */
    @Test
    public void listenableResultNotifiesItsSubscribers() {
        List<String> calls = new ArrayList<>();
        ListenableResult result = new ListenableResult() {};
        result.subscribe(recorder(calls), CallerThreadExecutor.getInstance());
        result.setProgress(0.5f);
        result.setResult("a", false, null);
        // The true flag makes "b" the last result, so the later exception is ignored: "late" is
        // never recorded and hasFailed stays false.
        result.setResult("b", true, null);
        result.setException(new Exception("late"));
        assertEquals(Arrays.asList("progress:0.5", "new:a", "new:b"), calls);
        assertTrue(result.isFinished());
        assertFalse(result.hasFailed());

        calls.clear();
        ListenableResult failing = new ListenableResult() {};
        failing.subscribe(recorder(calls), CallerThreadExecutor.getInstance());
        failing.setException(new Exception("boom"));
        // A subscriber that joins after the failure is told about it at once, hence "failure:boom"
        // appears twice.
        failing.subscribe(recorder(calls), CallerThreadExecutor.getInstance());
        ListenableResult closed = new ListenableResult() {};
        closed.subscribe(recorder(calls), CallerThreadExecutor.getInstance());
        // Closing before any result reports a cancellation with a null result.
        closed.close();
        assertEquals(Arrays.asList("failure:boom", "failure:boom", "cancel:null"), calls);
    }

    /**
     * The supplier always returns the same source, so the test can drive the very source the
     * aggregate holds.
     */
    static Supplier supplierOf(SimpleDataSource source) {
        return () -> source;
    }

    /** The best result so far is exposed; a better one closes the sources below it. */
    @Test
    public void increasingQualitySupplierExposesTheBestResult() {
        SimpleDataSource high = SimpleDataSource.create();
        SimpleDataSource low = SimpleDataSource.create();
        // high is listed first, making it the best quality. With false, the sources are asked up
        // front, and no result exists until one of them delivers.
        DataSource aggregate = new IncreasingQualitySupplier(Arrays.asList(supplierOf(high), supplierOf(low)), false).get();
        List<String> calls = new ArrayList<>();
        aggregate.subscribe(recorder(calls), CallerThreadExecutor.getInstance());
        assertFalse(aggregate.hasResult());

        // The low result is exposed at once, but the aggregate is not finished because a better
        // result can still arrive.
        low.setResult("low");
        assertEquals("low", aggregate.getResult());
        assertFalse(aggregate.isFinished());
        // The best result finishes the aggregate and closes low, while high stays open because it
        // backs the exposed result.
        high.setResult("high");
        assertEquals("high", aggregate.getResult());
        assertTrue(aggregate.isFinished());
        assertTrue(low.isClosed());
        assertFalse(high.isClosed());
        assertEquals(Arrays.asList("new:low", "new:high"), calls);
    }

    /** A lazy aggregate asks its sources on first use; when all fail, it fails with the first one's cause. */
    @Test
    public void increasingQualitySupplierFailsWhenAllFail() {
        SimpleDataSource high = SimpleDataSource.create();
        SimpleDataSource low = SimpleDataSource.create();
        DataSource aggregate = new IncreasingQualitySupplier(Arrays.asList(supplierOf(high), supplierOf(low)), true).get();
        high.setFailure(new Exception("high failed"));
        low.setFailure(new Exception("low failed"));
        // Nothing has failed yet because the lazy aggregate has not asked its sources. The
        // getResult call asks them, and the aggregate then reports the failure of high, the first
        // in the list.
        assertFalse(aggregate.hasFailed());
        assertNull(aggregate.getResult());
        assertTrue(aggregate.hasFailed());
        assertEquals("high failed", aggregate.getFailureCause().getMessage());
    }
}
