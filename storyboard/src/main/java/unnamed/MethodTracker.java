/*
 * track appends calls in order, duplicates included. failAll hands the status to each call through
 * u, then empties the list, so a second failAll reaches none of them.
 */
package unnamed;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls run on the current connection, so that those still running can be failed when it goes.
 */
public final class MethodTracker {
    private final List<a> calls = new ArrayList<>();

    public void track(a call) {
        calls.add(call);
    }

    /** Fails each tracked call that has not ended yet, and forgets them all. */
    public void failAll(Status status) {
        for (a call : calls) {
            call.u(status);
        }
        calls.clear();
    }
}
