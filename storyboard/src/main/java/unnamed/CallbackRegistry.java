/*
 * Tracks registrations in groups. Each Group keeps its own insertion-ordered set, and the shared
 * registrations map records which Group holds each registration. Removal through a Group notifies
 * the subclass via onUnregistered.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CallbackRegistry {

    public final EventSink eventSink;

    public final Map pending = new HashMap();
    public final Map registrations = new HashMap();

    public CallbackRegistry(EventSink eventSink) {
        this.eventSink = eventSink;
        // Posting to the main looper runs onMainThreadReady in a later main-thread message, never
        // inside this constructor.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CallbackRegistry.this.onMainThreadReady();
            }
        });
    }

    public abstract void onMainThreadReady();

    public abstract void onUnregistered(Object reg);

    public abstract class Group {
        public final Set items = new LinkedHashSet();

        public void add(Object reg) {
            items.add(reg);
            // The registrations map is shared by all groups, so a later add of the same
            // registration to another Group overwrites this mapping.
            registrations.put(reg, this);
        }

        public boolean remove(Object reg) {
            // Only a registration actually held by this Group is unmapped and reported; otherwise
            // nothing changes and false is returned.
            if (items.remove(reg)) {
                registrations.remove(reg);
                onUnregistered(reg);
                return true;
            }

            return false;
        }

    }

}
