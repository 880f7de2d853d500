package unnamed;

public final class ClearQueueTask extends BaseTask {
    public final ApiClientCallbacks owner;

    public ClearQueueTask(ApiClientCallbacks owner, ConnectionCallbacks callbacks) {
        super(callbacks);
        this.owner = owner;
    }

    /**
     * Clears the client queue of owner, passing null to clear.
     */
    @Override
    public final void run() {
        ApiClientCallbacks.getClient(owner).queue.clear(null);
    }
}
