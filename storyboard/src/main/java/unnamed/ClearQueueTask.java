package unnamed;

public final class ClearQueueTask extends StateTask {
    public final ConnectedState owner;

    public ClearQueueTask(ConnectedState owner, ApiClientState state) {
        super(state);
        this.owner = owner;
    }

    /**
     * Tells the client of owner that it is connected again (without a connection hint), which runs the calls it
     * queued.
     */
    @Override
    public final void run() {
        ConnectedState.getClient(owner).callbacks.onConnected(null);
    }
}
