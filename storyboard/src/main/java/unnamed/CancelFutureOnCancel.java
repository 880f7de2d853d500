/*
 * Cancellation handler that cancels a wrapped Future, without interrupting its thread, when the
 * cancellation carries a non-null cause.
 */
package unnamed;

import java.util.concurrent.Future;

import kotlin.Unit;

public final class CancelFutureOnCancel extends CancelHandler {

    public final Future future;

    public CancelFutureOnCancel(Future future) {
        this.future = future;
    }

    @Override
    public void onCancel(Throwable th) {
        if (th != null) {
            this.future.cancel(false);
        }
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a Throwable or null; null leaves the future untouched.
        onCancel((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "CancelFutureOnCancel[" + this.future + "]";
    }
}
