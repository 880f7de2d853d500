/*
 * Checks small concurrency helpers: a continuation that runs on a supplied executor, a thread
 * factory that names its threads, and a preference for proxy retention that is written only after
 * the registrar's task succeeds. A list of queued runnables serves as the executor, so the test
 * decides when the queued work runs. The registrar hands back pending tasks, and the test
 * completes each one by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TasksAndThreadsTest {

    @Test
    public void taskExecutorRunsTheContinuationOnItsExecutor() {
        List<Runnable> queued = new ArrayList<>();
        CompletableTask source = new CompletableTask();
        CompletableTask result = new CompletableTask();
        List<Object> received = new ArrayList<>();
        // The continuation maps the source task to "continued" and completes the result task with
        // that value.
        TaskExecutor executor = new TaskExecutor(queued::add, task -> task == source ? "continued" : "other", result);

        executor.onComplete(source);
        // Runnable::run delivers the listener inline once the result is set.
        result.addOnSuccessListener(Runnable::run, received::add);

        assertTrue(received.isEmpty());
        // The result is set only when the queued runnable runs, not at onComplete.
        queued.get(0).run();
        assertEquals(List.of("continued"), received);
    }

    @Test
    public void namedThreadFactoryGivesEveryThreadItsName() throws InterruptedException {
        NamedThreadFactory factory = new NamedThreadFactory("gms-worker");
        CountDownLatch ran = new CountDownLatch(1);
        Thread first = factory.newThread(ran::countDown);
        first.start();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Every thread gets the bare name, with no counter appended.
        assertEquals("gms-worker", first.getName());
        assertEquals("gms-worker", factory.newThread(() -> { }).getName());
    }

    @Test
    public void proxyRetentionIsStoredOnlyAfterTheRegistrarSucceeds() {
        Context context = RuntimeEnvironment.getApplication();
        List<CompletableTask> requests = new ArrayList<>();
        ProxyRegistrar registrar = retain -> {
            CompletableTask task = new CompletableTask();
            requests.add(task);
            return task;
        };

        ProxyNotificationPrefs.updateProxyRetention(context, registrar, true);
        // The task is still pending, so nothing is stored yet.
        assertFalse(ProxyNotificationPrefs.isProxyRetentionSet(ProxyNotificationPrefs.getPreferences(context), true));
        requests.get(0).setResult(null);
        assertTrue(ProxyNotificationPrefs.isProxyRetentionSet(ProxyNotificationPrefs.getPreferences(context), true));

        ProxyNotificationPrefs.updateProxyRetention(context, registrar, true);
        // The stored value already matches, so no second request is sent.
        assertEquals(1, requests.size());
        ProxyNotificationPrefs.updateProxyRetention(context, registrar, false);
        requests.get(1).setException(new IllegalStateException("refused"));
        // The request for false failed, so the stored true is left as it was.
        assertTrue(ProxyNotificationPrefs.isProxyRetentionSet(ProxyNotificationPrefs.getPreferences(context), true));
    }
}
