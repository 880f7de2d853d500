/*
 * Applies each remote configuration to the session handle: its takeSnapshot value, or true when
 * the key is absent, turns snapshot taking on or off.
 */
package unnamed;

import java.util.Collection;

/**
 * Keeps the session handle's snapshot switch in line with each configuration (takeSnapshot, on
 * when absent).
 */
public class ViewTreeReader implements ActivityLifecycleListener {
    public final Event2 session;

    public ViewTreeReader(Event2 session) {
        this.session = session;
    }

    @Override
    public void onConfig(RemoteConfig2 config) {
        // A stored value that is not a Boolean throws ClassCastException here.
        session.setTakeSnapshot((Boolean) config.get("takeSnapshot", Boolean.TRUE));
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }
}
