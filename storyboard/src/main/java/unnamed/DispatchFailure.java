/*
 * A fallback Main dispatcher that fails every dispatch. getImmediate returns the same instance, so
 * immediate dispatch fails the same way.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * The Main dispatcher that stands in when none could be loaded: dispatching fails with the
 * missing-dispatcher error, and the load failure as its cause.
 */
public final class DispatchFailure extends MainCoroutineDispatcher {
    public final Throwable cause;

    public DispatchFailure(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public MainCoroutineDispatcher getImmediate() {
        return this;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        try {
            // This call is expected to throw IllegalStateException. The exception is caught only
            // to attach the stored load failure as its cause before it is rethrown.
            DispatcherUtilsKt.missingMainDispatcherError();
        } catch (IllegalStateException e) {
            throw (IllegalStateException) e.initCause(cause);
        }
    }
}
