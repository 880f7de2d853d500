/*
 * ThreadFactory that delegates creation to Executors.defaultThreadFactory, wraps each task in
 * RunnableWrapper at the default process priority, and then renames the thread.
 */
package unnamed;

import android.os.Process;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    public final String threadName;
    public final ThreadFactory defaultFactory;

    public NamedThreadFactory(String threadName) {
        // A null name fails here at construction, not later in newThread.
        Preconditions.checkNotNull(threadName, "Name must not be null");
        this.defaultFactory = Executors.defaultThreadFactory();
        this.threadName = threadName;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(new RunnableWrapper(runnable, Process.THREAD_PRIORITY_DEFAULT));
        // Every thread from this factory gets the same name, which replaces the default pool and
        // thread numbering.
        thread.setName(threadName);
        return thread;
    }
}
