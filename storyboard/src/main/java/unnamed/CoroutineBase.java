/*
 * A launched coroutine whose uncaught failure is passed to the context's
 * CoroutineExceptionHandler.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

/**
 * The coroutine of a launch: it completes with Unit, and a failure nobody else handles goes to
 * the context's exception handler. It starts at once when active, else when started.
 */
public class CoroutineBase extends AbstractCoroutine<Unit> {
    public CoroutineBase(CoroutineContext parentContext, boolean active) {
        // The true argument attaches the coroutine to the parent Job in parentContext, so
        // cancelling the parent cancels it.
        super(parentContext, true, active);
    }

    @Override
    protected boolean handleJobException(Throwable exception) {
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), exception);
        // Returning true tells the job machinery the exception has been handled.
        return true;
    }
}
