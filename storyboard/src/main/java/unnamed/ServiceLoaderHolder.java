package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public final class ServiceLoaderHolder {
    /**
     * Declared before service because static initializers run in textual order, and the static
     * block needs INSTANCE.
     */
    public static final ServiceLoaderHolder INSTANCE = new ServiceLoaderHolder();
    public static final CoroutineHandle service;

    static {
        // Set before loadService runs, so the service loader lookup already sees it.
        SystemProperties.setIfAbsent("kotlinx.coroutines.fast.service.loader", true);
        service = INSTANCE.loadService();
    }

    /**
     * Uses the loaded service with the highest priority, or a fallback when none is usable.
     */
    public final CoroutineHandle loadService() {
        CoroutineHandle handle;
        try {
            List services = Ps0.p(Ns0.c(ServiceLoader.load(CallableTask.class, CallableTask.class.getClassLoader()).iterator()));
            Iterator iterator = services.iterator();
            Object best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = iterator.next();
                if (iterator.hasNext()) {
                    int maxPriority = ((CallableTask) best).getPriority();
                    do {
                        Object elem = iterator.next();
                        int priority = ((CallableTask) elem).getPriority();
                        // Strict comparison: on equal priority the earlier-loaded service is kept.
                        if (maxPriority < priority) {
                            best = elem;
                            maxPriority = priority;
                        }
                    } while (iterator.hasNext());
                }
            }

            CallableTask task = (CallableTask) best;
            if (task != null) {
                handle = DispatcherUtilsKt.runTask(task, services);
                if (handle != null) {
                    return handle;
                }
            }
            handle = DispatcherUtilsKt.fallbackDispatcher(null, null, 3, null);
        } catch (Throwable e) {
            // Any Throwable yields the fallback, so class initialization does not fail.
            handle = DispatcherUtilsKt.fallbackDispatcher(e, null, 2, null);
        }
        return handle;
    }
}
