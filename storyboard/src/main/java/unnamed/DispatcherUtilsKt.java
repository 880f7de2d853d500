/*
 * Builds the main coroutine dispatcher and handles its failure. tryCreateDispatcher asks a
 * MainDispatcherFactory for a dispatcher and sends any Throwable to fallbackDispatcher.
 * fallbackDispatcher rethrows that cause, or throws the missing-module IllegalStateException when
 * there is none, so it never returns normally despite its DispatchFailure return type.
 */
package unnamed;

import java.util.List;

import kotlin.KotlinNothingValueException;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;

public abstract class DispatcherUtilsKt {
    /**
     * Bit 0 of i clears th and bit 1 clears str; for example, i = 3 nulls both, so
     * fallbackDispatcher throws the missing-module IllegalStateException.
     */
    public static final DispatchFailure fallbackDispatcherWithDefaults(Throwable th, String str, int i, Object obj) {
        if ((i & 1) != 0) {
            th = null;
        }
        if ((i & 2) != 0) {
            str = null;
        }
        return fallbackDispatcher(th, str);
    }

    public static final DispatchFailure fallbackDispatcher(Throwable th, String str) {
        if (th != null) {
            // rethrows the cause unchanged, checked or not
            throw DispatcherUtilsKt.<RuntimeException>sneakyThrow(th);
        }
        missingMainDispatcherError();
        // This line is unreachable because missingMainDispatcherError always throws, but Java
        // still needs a terminating statement here.
        throw new KotlinNothingValueException();
    }

    public static final Void missingMainDispatcherError() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final boolean isMissingDispatcher(MainCoroutineDispatcher dispatcher) {
        // A dispatcher counts as missing when its immediate variant is a DispatchFailure.
        return dispatcher.getImmediate() instanceof DispatchFailure;
    }

    /**
     * Any Throwable from createDispatcher propagates unchanged through fallbackDispatcher.
     */
    public static final MainCoroutineDispatcher tryCreateDispatcher(MainDispatcherFactory factory, List factories) {
        try {
            return factory.createDispatcher(factories);
        } catch (Throwable e) {
            return fallbackDispatcher(e, factory.hintOnError());
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, and the cast is erased, so checked
     * throwables escape without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
