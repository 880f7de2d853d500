package unnamed;

/**
 * Agent whose callbacks do nothing, exposed as a lazily created singleton.
 */
public class NullSessionRecorder extends SessionAgent {

    public NullSessionRecorder() {
        super(2);
    }

    /**
     * Get the singleton instance. If the instance is null, create the instance by an atomic step.
     *
     * @return The singleton instance associated to this application.
     */
    public static synchronized SessionAgent getInstance() {
        if (instance == null) {
            instance = new NullSessionRecorder();
        }
        return instance;
    }

    /**
     * Singleton instance.
     */
    public static SessionAgent instance;


    @Override
    public void validateConfig(AgentOptions options) {
        //Empty method
    }


    @Override
    public void setUpPlatform() {
        //Empty method
    }

    @Override
    public void cleanUp() {
        //Empty method
    }

    @Override
    public EventQueue createSessionPolicy() {
        // Each call builds a new buffer, stop task and coordinator, and nothing is cached between
        // calls.
        MultiQueueBuffer eventBufferLogger = new MultiQueueBuffer();
        // The stop task switches the current session to light mode.
        SessionAgent.SnapshotStopTask stopTask = new SessionAgent.SnapshotStopTask(sessionManager.getSessionHandle(), getRemoteConfig(), scheduler);
        // With the persistence feature on, the queue keeps events in the database.
        if (getFeatures().isEnabled(Feature2.persistence)) {
            return new SessionEventStore(this.getApplication(), sessionRecorder, eventBufferLogger, recordingPolicy, eventSynchronizer, taskFactory, scheduler,
                                         appSettings, getFeatures(), snapshotCoordinator, stopTask, new WorkRequestService(application), serviceLocator, new EventBatcher());
        }
        return new DomStoreCoordinator(this.getApplication(), sessionIdHolder, sessionRecorder, eventBufferLogger, recordingPolicy, eventSynchronizer, new WorkRequestService(application),
                                           scheduler, appSettings, taskFactory, snapshotCoordinator, stopTask);
    }

    public void endAction(UserActionEvent event, long config) {
        //Empty method
    }

    public void beginAction(UserActionEvent userActionEvent) {
        //Empty method
    }

    @Override
    public EndpointSet createNetworkManager() {
        return PipelineSet.createDefault(serviceLocator);
    }
}
