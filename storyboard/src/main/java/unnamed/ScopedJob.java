/*
 * Coroutine job that creates its block's continuation, unstarted and unintercepted, at
 * construction, with this job as both receiver and completion. The continuation is started
 * cancellably only when onStart runs.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.CancellableKt;

public final class ScopedJob extends CoroutineBase {
    public final Continuation continuation;

    public ScopedJob(CoroutineContext parentContext, Function2 block) {
        super(parentContext, false);
        this.continuation = IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
    }

    @Override
    public void onStart() {
        CancellableKt.startCoroutineCancellable(this.continuation, this);
    }
}
