/*
 * Tests coroutine and Kotlin runtime pieces called from Java: a lazily started ScopedJob, a
 * completion handler that cancels a CompletableFuture, fallback logic for creating the Main
 * dispatcher, the service-loaded dispatcher choice, a shared non-disposable handle, progression
 * end math and a Unity version check. TestDispatcher runs blocks at once on the calling thread.
 * LowFactory and HighFactory are registered as MainDispatcherFactory services, and the loader test
 * relies on that registration choosing HighFactory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;

import org.junit.Test;

public class KotlinFragmentsTest {

    /** A Main dispatcher that runs blocks at once. */
    static final class TestDispatcher extends MainCoroutineDispatcher {
        /**
         * Copied from the creating factory so that tests can tell which factory made the
         * dispatcher.
         */
        final int priority;

        TestDispatcher(int priority) {
            this.priority = priority;
        }

        @Override
        public MainCoroutineDispatcher getImmediate() {
            // It already runs blocks at once, so its immediate form is itself.
            return this;
        }

        @Override
        public void dispatch(CoroutineContext context, Runnable block) {
            block.run();
        }
    }

    /** Registered in META-INF/services with HighFactory; the higher priority must win. */
    public static class LowFactory implements MainDispatcherFactory {
        /**
         * Priority hook used by both getLoadPriority and createDispatcher, so a subclass changes
         * both at once.
         */
        int priority() {
            return 1;
        }

        @Override
        public int getLoadPriority() {
            return priority();
        }

        @Override
        public MainCoroutineDispatcher createDispatcher(List<? extends MainDispatcherFactory> all) {
            return new TestDispatcher(priority());
        }

        @Override
        public String hintOnError() {
            // Returns a null hint; the tests never read it.
            return null;
        }
    }

    /** Above kotlinx-coroutines-android's own factory, which Braze brings onto the classpath. */
    public static class HighFactory extends LowFactory {
        @Override
        int priority() {
            // The largest int, so no other registered factory can outrank it.
            return Integer.MAX_VALUE;
        }
    }

    /** The scoped job runs its block only once started, then completes. */
    @Test
    public void scopedJobStartsLazily() {
        int[] runs = {0};
        // Raw Function2 used as the coroutine block; it counts its runs and returns Unit without
        // suspending.
        Function2 block = (scope, continuation) -> {
            runs[0]++;
            return Unit.INSTANCE;
        };
        ScopedJob job = new ScopedJob(EmptyCoroutineContext.INSTANCE, block);
        // Before start the block has not run and the job is not active, which shows the start is
        // lazy.
        assertEquals(0, runs[0]);
        assertFalse(job.isActive());
        job.start();
        // The block never suspends, so start runs it and the job is already completed when start
        // returns.
        assertEquals(1, runs[0]);
        assertTrue(job.isCompleted());
    }

    /** A cancelled job cancels the future; a job that completes normally leaves it alone. */
    @Test
    public void cancelFutureOnCancel() {
        CompletableFuture<String> cancelled = new CompletableFuture<>();
        ScopedJob job = new ScopedJob(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> Unit.INSTANCE);
        job.invokeOnCompletion(new CancelFutureOnCancel(cancelled));
        // Cancelling before start with a null cause still fires the handler, which cancels the
        // future.
        job.cancel((CancellationException) null);
        assertTrue(cancelled.isCancelled());

        CompletableFuture<String> kept = new CompletableFuture<>();
        ScopedJob done = new ScopedJob(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> Unit.INSTANCE);
        done.invokeOnCompletion(new CancelFutureOnCancel(kept));
        done.start();
        // Normal completion leaves the future pending.
        assertFalse(kept.isCancelled());
    }

    /** tryCreateDispatcher returns the factory's dispatcher, or rethrows its failure; no cause gives the missing-Main error. */
    @Test
    public void dispatcherFallback() {
        // The cast shows the returned dispatcher is the factory's own, with HighFactory's
        // priority.
        assertEquals(Integer.MAX_VALUE, ((TestDispatcher) DispatcherUtilsKt.tryCreateDispatcher(new HighFactory(), Collections.emptyList())).priority);
        RuntimeException failure = new RuntimeException("no main");
        try {
            // A factory whose createDispatcher throws; the very same exception object must come
            // back out.
            DispatcherUtilsKt.tryCreateDispatcher(new LowFactory() {
                @Override
                public MainCoroutineDispatcher createDispatcher(List<? extends MainDispatcherFactory> all) {
                    throw failure;
                }
            }, Collections.emptyList());
            fail();
        } catch (RuntimeException e) {
            assertSame(failure, e);
        }
        try {
            // With the failure as cause, a hint, 3 and null, the call throws IllegalStateException
            // whose message starts with the missing-module text.
            DispatcherUtilsKt.fallbackDispatcherWithDefaults(failure, "hint", 3, null);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Module with the Main dispatcher is missing"));
        }
        // A DispatchFailure counts as a missing dispatcher, and a working dispatcher does not.
        assertTrue(DispatcherUtilsKt.isMissingDispatcher(new DispatchFailure(null)));
        assertFalse(DispatcherUtilsKt.isMissingDispatcher(new TestDispatcher(1)));
    }

    /** The loader keeps the registered factory of highest priority. */
    @Test
    public void serviceLoaderPicksHighestPriority() {
        // MainDispatcherLoader picks its dispatcher from the registered services; priority
        // Integer.MAX_VALUE shows HighFactory won over LowFactory.
        assertEquals(Integer.MAX_VALUE, ((TestDispatcher) MainDispatcherLoader.dispatcher).priority);
    }

    /** The shared handle has no parent and never takes a child's cancellation. */
    @Test
    public void nonDisposableHandle() {
        // dispose on the shared instance has no effect on the checks that follow.
        NonDisposableHandle.INSTANCE.dispose();
        assertFalse(NonDisposableHandle.INSTANCE.childCancelled(new RuntimeException()));
        assertNull(NonDisposableHandle.INSTANCE.getParent());
    }

    /** The last element of int and long progressions; a zero step is refused. */
    @Test
    public void progressionLastElement() {
        // 0 to 10 by 3 runs 0, 3, 6, 9, so 9; 10 down to 0 by -3 runs 10, 7, 4, 1, so 1; 5 to 2 by
        // 1 is empty and gives the end, 2; -11 to -7 by 3 runs -11, -8.
        assertEquals(9, ProgressionMath.getProgressionLastElement(0, 10, 3));
        assertEquals(1, ProgressionMath.getProgressionLastElement(10, 0, -3));
        assertEquals(2, ProgressionMath.getProgressionLastElement(5, 2, 1));
        assertEquals(-8L, ProgressionMath.getProgressionLastElementLong(-11L, -7L, 3L));
        try {
            ProgressionMath.getProgressionLastElement(0, 10, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A Unity host is told by a version that starts with "Unity.". */
    @Test
    public void unityInfo() {
        // The static version is set to null at both ends so that other tests see no Unity host.
        UnityInfo.unityVersion = null;
        assertFalse(UnityInfo.isUnityEngine());
        // A "Unity." prefix decides the result; "Flutter" below fails it.
        UnityInfo.unityVersion = "Unity.2022.3";
        assertTrue(UnityInfo.isUnityEngine());
        UnityInfo.unityVersion = "Flutter";
        assertFalse(UnityInfo.isUnityEngine());
        UnityInfo.unityVersion = null;
    }
}
