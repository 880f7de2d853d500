package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ScopedJob extends CoroutineBase {
    public final CoroutineOptions job;

    public ScopedJob(CoroutineContext parentContext, Function2 block) {
        super(parentContext, false);
        // The coroutine is created here but kept unstarted until onStart hands it to the starter.
        this.job = CoroutineBuilder.createCoroutine(block, this, this);
    }

    @Override
    public void onStart() {
        CoroutineStarter.start(this.job, this);
    }
}
