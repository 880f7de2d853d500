/*
 * Adapts a Kotlin Function1 to IValueCallback: on success it passes the callback and the value,
 * cast to BrazeUser, to BrazeReactBridgeImpl.c, and on error it uses the interface default.
 */
package unnamed;

import com.braze.BrazeUser;
import com.braze.events.IValueCallback;
import com.braze.reactbridge.BrazeReactBridgeImpl;

import kotlin.jvm.functions.Function1;

public final class ValueCallbackAdapter implements IValueCallback {
    public final Function1 callback;

    public ValueCallbackAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object value) {
        BrazeReactBridgeImpl.c(this.callback, (BrazeUser) value);
    }

    @Override
    public void onError() {
        IValueCallback.super.onError();
    }
}
