/*
 * Turns a dead binder during a call into a connection suspension, run through StateTask with the
 * state it was created for.
 */
package unnamed;

/**
 * Posted when a client's binder died during a call: the connected state takes it as a suspension with cause 1 (the
 * service disconnected).
 */
public final class DeadObjectTask extends StateTask {
    public final ConnectedState owner;

    public DeadObjectTask(ConnectedState owner, ApiClientState state) {
        super(state);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.onConnectionSuspended(1);
    }
}
