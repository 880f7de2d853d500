/*
 * Lets a subclass fill a one-argument Kotlin function slot while writing its logic in onCancel.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

/**
 * A cancellation hook: a job calls it as its (Throwable) -> Unit completion handler, and
 * {@code invoke} hands the cause (null when the job completed normally) to {@link #onCancel}.
 */
public abstract class CancelHandler implements Function1 {
    public abstract void onCancel(Throwable cause);
}
