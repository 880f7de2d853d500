/*
 * Picks the main coroutine dispatcher once, during class initialization. It loads every
 * MainDispatcherFactory through ServiceLoader, keeps the one with the highest load priority and
 * asks it to create the dispatcher, passing all loaded factories along. If there is no factory,
 * creation yields null, or loading throws, a fallback dispatcher from DispatcherUtilsKt is used
 * instead. The result sits in the static dispatcher field; each direct call to loadMainDispatcher
 * loads the services again.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;
import kotlinx.coroutines.internal.SystemPropsKt;

public final class MainDispatcherLoader {
    /**
     * Declared before dispatcher because static initializers run in textual order, and the static
     * block needs INSTANCE.
     */
    public static final MainDispatcherLoader INSTANCE = new MainDispatcherLoader();
    /**
     * Set once, in the static block, from loadMainDispatcher's result.
     */
    public static final MainCoroutineDispatcher dispatcher;

    static {
        // Read before loadMainDispatcher runs, as kotlinx's loader does; the value is not used here.
        SystemPropsKt.systemProp("kotlinx.coroutines.fast.service.loader", true);
        dispatcher = INSTANCE.loadMainDispatcher();
    }

    /**
     * Uses the loaded service with the highest priority, or a fallback when none is usable.
     */
    public final MainCoroutineDispatcher loadMainDispatcher() {
        MainCoroutineDispatcher dispatcher;
        try {
            // Turns the service iterator into a list, so the services can be scanned for priority
            // and also handed whole to tryCreateDispatcher.
            List services = SequencesKt.toList(SequencesKt.asSequence(ServiceLoader.load(MainDispatcherFactory.class, MainDispatcherFactory.class.getClassLoader()).iterator()));
            Iterator iterator = services.iterator();
            Object best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = iterator.next();
                // With a single service no priority is read. With priorities 0, 2, 2 the second
                // service wins: 2 beats 0, and the third 2 does not beat 2.
                if (iterator.hasNext()) {
                    int maxPriority = ((MainDispatcherFactory) best).getLoadPriority();
                    do {
                        Object elem = iterator.next();
                        int priority = ((MainDispatcherFactory) elem).getLoadPriority();
                        // Strict comparison: on equal priority the earlier-loaded service is kept.
                        if (maxPriority < priority) {
                            best = elem;
                            maxPriority = priority;
                        }
                    } while (iterator.hasNext());
                }
            }

            MainDispatcherFactory factory = (MainDispatcherFactory) best;
            if (factory != null) {
                // A null result from the chosen factory goes straight to the fallback; the other
                // factories are not tried.
                dispatcher = DispatcherUtilsKt.tryCreateDispatcher(factory, services);
                if (dispatcher != null) {
                    return dispatcher;
                }
            }
            dispatcher = DispatcherUtilsKt.fallbackDispatcherWithDefaults(null, null, 3, null);
        } catch (Throwable e) {
            // Any Throwable goes to the fallback, which rethrows it.
            dispatcher = DispatcherUtilsKt.fallbackDispatcherWithDefaults(e, null, 2, null);
        }
        return dispatcher;
    }
}
