/*
 * Builds, wires and tears down the agent's components around one SessionAgent. start validates the
 * options, resolves the Application and the plugin metadata, then calls initAgent. If the agent is
 * already started, initAgent restarts the session. Otherwise it builds every component, registers
 * them on remoteConfig (attachListeners) and as agent listeners (registerListeners), hands each
 * agent listener the service locator, and starts the first session task. Components find each
 * other through AgentServiceLocator, which reads the agent's fields by numeric id at call time.
 * stopSession undoes this and releaseResources nulls fields, so the next start builds them again;
 * subclasses supply validation, the session policy, network endpoints, platform setup and cleanup.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Entry point to the agent's services.
 */
public abstract class SessionAgent implements ConfigListener, SecurityListener, StartupListener {

    /**
     * Shared by every agent instance and by the nested SnapshotStopTask.
     */
    public static final Logger LOG = LoggerFactory.getLogger(SessionAgent.class);
    /**
     * Registered both as a remoteConfig listener and as an agent listener through casts, so the
     * created logger must be an ActivityLifecycleListener and an EventListener, or attachListeners
     * and registerListeners throw ClassCastException.
     */
    public final Logger logger;
    /**
     * The configuration hub: attachListeners registers the components on it, and getConfig
     * supplies the current configuration to the locator, the session tasks and several
     * constructors.
     */
    public final RemoteConfig remoteConfig;
    public final ConfigSource features;
    /**
     * Receives the excluded, stopped and failed notifications and fans them out to observers added
     * through addSessionListener.
     */
    public final SessionListenerDispatcher sessionEvents;

    /**
     * Being a set, it holds a listener added twice only once. Listeners added from outside stay in
     * it across stopSession, because detachListeners removes only the agent's own, so they get
     * onEvent again on the next start.
     */
    public final Set agentListeners;
    /**
     * Gets a new session on every full initialization and on every restartSession.
     */
    public final SessionIdHolder sessionIdHolder;
    public final UrlHookManager urlHookManager;
    /** Captures the OkHttp calls of a client that adds it (okhttpCapture); built with the session. */
    public HttpCaptureInterceptor httpInterceptor;
    /**
     * Built in the constructor and never nulled, so the same instance serves every start. It is a
     * config listener, an agent listener and a view tracker, and it is handed the service locator
     * on restart and on the excluded-session path.
     */
    public Counter webViewTracker;

    public ConfigMap pluginConfig;

    /**
     * Set on both the full and the excluded-session path of initAgent, while started stays false
     * on the latter. stopSession clears only started, so isInitialized keeps reporting true
     * afterwards.
     */
    public boolean ready;
    /**
     * Exists only from late in initAgent until releaseResources; stopAgent and restartSession both
     * dereference it.
     */
    public FlushScheduler flushScheduler;
    public final ListenerRegistry listenerRegistry;
    /**
     * Comes from the subclass through createSessionPolicy; flush and the dispatcher rely on it,
     * and releaseResources nulls it.
     */
    public EventQueue sessionPolicy;

    public final int agentVersion;
    public EventRouter sessionStore;
    public OrientationMonitor componentCallbacks;

    public ServiceLocator serviceLocator;
    public ActivityCallbacks activityCallbacks;
    public DataEncoder dataEncoder;
    public DeviceInfo deviceInfo;
    public IntegrationTokens integrationTokens;

    // instances that are created on initialization
    public LifecycleObserver lifecycleObserver;
    /**
     * Its session handle, from getSessionHandle, is the shared object given to
     * snapshotCoordinator, recordingPolicy, viewTreeReader and every session task.
     */
    public PluginConfig sessionManager;
    public ResultFactory taskFactory;
    public AgentExtension agentExtension;
    public EventPipeline eventProcessor;
    public EventRepository eventRepository;
    public InputEventType actionProcessor;
    public PluginViewRenderer pluginViewRenderer;
    public ContextHelper contextHelper;
    public final SessionTracker sessionTracker;
    public MetricsStep hostStateMonitor;
    public AppSettingsProvider appSettings;
    public CrashHandler crashHandler;
    public Tracker viewTagStore;
    public TaskScheduler scheduler;

    public SessionEventQueue eventQueue;
    public SessionTracker2 snapshotCoordinator;
    public UncaughtExceptionReporter exceptionReporter;
    public Environment maskingConfig;
    public ViewRectResolver composeBridge;
    public boolean composeEnabled;
    /**
     * Final and built once, so counts survive stop and start cycles; the locator serves it under
     * id 33.
     */
    public final CounterStore counterStore;
    public RecordingPolicy recordingPolicy;
    /**
     * This is the same object as sessionTracker below. It is registered on remoteConfig and served
     * by the locator under id 35.
     */
    public final DiscardHandler eventSynchronizer;
    public ScreenTracker screenTracker;
    /**
     * Kept across starts and attached to each new eventQueue during initAgent.
     */
    public final ScreenRecorder screenRecorder;
    public GestureRecorder gestureRecorder;
    public AnalyticsCollector analyticsCollector;
    public EndpointSet networkManager;
    public Clock2 networkClient;
    public CrashReporter crashReporter;
    public ViewTreeReader viewTreeReader;
    public Application application;
    public PermissionChecker permissionChecker;
    public EventDispatcher eventDispatcher;
    public ViewTracker viewTracker;
    /**
     * trackView picks the first tracker that accepts a view in this set's iteration order. A
     * HashSet does not fix that order, so when two trackers accept the same view, which one is
     * used is not defined.
     */
    public final Set viewTrackers;

    public RootViewFinder rootViewFinder;
    public ActivityContext sessionRecorder;
    public AgentConfig agentConfig;
    public AgentMetadataHolder serviceClient;
    /**
     * Computed in start from the pluginType metadata. It drives how sessionRecorder is
     * initialised, ScreenTracker's behaviour, and the negated flag given to SessionGate.
     */
    public boolean reactNative;
    /**
     * Decides whether initAgent restarts or builds, and makes the getters answer as not started.
     * It is set only at the very end of a full initialization.
     */
    public boolean started;
    /** The last start's crash-reporting choice: a SessionConfig's, on for other options. */
    public boolean crashReporting = true;

    /**
     * Builds only the parts that do not need the Application. They outlive stopSession and are
     * reused by every later start; everything else is created in initAgent.
     */
    public SessionAgent(int buildVersion) {
        this.agentVersion = buildVersion;
        this.logger = LoggerFactory.createLogger();
        agentListeners = Collections.synchronizedSet(new HashSet());
        remoteConfig = new RemoteConfig();
        features = new ConfigSource();
        sessionEvents = new SessionListenerDispatcher();
        sessionIdHolder = new SessionIdHolder();
        urlHookManager = new UrlHookManager(new PerformanceMonitor());
        webViewTracker = new Counter();
        listenerRegistry = new ListenerRegistry();
        dataEncoder = DataEncoder.getEncoder();
        eventSynchronizer = new EventSynchronizer();
        // sessionTracker and eventSynchronizer are the same object.
        sessionTracker = (SessionTracker) eventSynchronizer;
        screenRecorder = new ScreenRecorder();
        viewTrackers = Collections.synchronizedSet(new HashSet());
        counterStore = new CounterStore();
    }

    /**
     * Removes exactly the listeners attachListeners adds, with the same casts. stopSession runs it
     * through stopAgent before releaseResources nulls fields; after that, removal by a null
     * reference would no longer find the registered instance.
     */
    public final void detachStateListeners() {
        remoteConfig.removeListener(this.features);
        remoteConfig.removeListener(this);
        remoteConfig.removeListener(this.deviceInfo);
        remoteConfig.removeListener(this.sessionPolicy);
        remoteConfig.removeListener(this.webViewTracker);
        remoteConfig.removeListener((ActivityLifecycleListener) this.logger);
        remoteConfig.removeListener(this.flushScheduler);
        remoteConfig.removeListener(this.recordingPolicy);
        remoteConfig.removeListener(this.crashHandler);
        remoteConfig.removeListener(this.urlHookManager);
        remoteConfig.removeListener((ActivityLifecycleListener) this.networkManager);
        remoteConfig.removeListener(this.screenTracker);
        remoteConfig.removeListener((ActivityLifecycleListener) this.maskingConfig);
        remoteConfig.removeListener(this.eventProcessor);
        remoteConfig.removeListener(this.integrationTokens);
        remoteConfig.removeListener(this.eventRepository);
        remoteConfig.removeListener(this.snapshotCoordinator);
        remoteConfig.removeListener(this.viewTreeReader);
        remoteConfig.removeListener((WindowHookController) this.viewTracker);
        remoteConfig.removeListener((ActivityLifecycleListener) this.actionProcessor);
        remoteConfig.removeListener((ActivityLifecycleListener) this.eventSynchronizer);
        remoteConfig.removeListener((ActivityLifecycleListener) this.serviceClient);
        remoteConfig.removeListener(this.eventDispatcher);
    }

    /**
     * Counterpart of registerListeners; stopAgent runs it at once, and notifies the listeners it
     * removed when the flush queue is depleted.
     */
    public void detachListeners() {
        this.removeAgentListener(this.sessionRecorder);
        this.removeAgentListener(this.urlHookManager);
        this.removeAgentListener(this.viewTracker);
        this.removeAgentListener((EventListener) this.logger);
        this.removeAgentListener(this.webViewTracker);
        this.removeAgentListener((SessionEventListener) this.sessionStore);
        this.removeAgentListener((SchedulerListener) this.scheduler);
        // serviceClient is removed only when it is that client type, so a different implementation
        // is simply left alone.
        if (this.serviceClient instanceof ClarisiteServiceClient) {
            this.removeAgentListener((ClarisiteServiceClient) this.serviceClient);
        }

        this.removeAgentListener(this.eventQueue);
        this.removeAgentListener(this.gestureRecorder);
        this.removeAgentListener(this.eventRepository);
        if (this.sessionPolicy instanceof EventListener) {
            this.removeAgentListener((EventListener) this.sessionPolicy);
        }

        // Undoes the four listenerRegistry registrations from registerListeners.
        this.listenerRegistry.unregister(this.viewTracker);
        this.listenerRegistry.unregister(this.sessionRecorder);
        this.listenerRegistry.unregister(this.eventQueue);
        this.listenerRegistry.unregister((ViewLifecycleListener) this.actionProcessor);
    }

    /**
     * Returns the remote config values for the given feature type.
     *
     * @param featureType of config being requested
     * @return the values for the feature type, or null when the agent isn't started or the feature is off
     */
    public Map getConfigValues(int featureType) {
        // isFeatureEnabled checks started first, so integrationTokens is read only after initAgent
        // has built it.
        if (isFeatureEnabled(featureType)) {
            return integrationTokens.get(featureType);
        }
        return null;
    }

    public void addSessionListener(SessionListener sessionObserver) {
        this.sessionEvents.register(sessionObserver);
    }

    public void start(AgentOptions options) throws FlushException {
        // Validation runs before any field changes, so rejected options leave the agent untouched.
        validateConfig(options);
        application = SessionStarter.requireApplication(options.getContext());
        // agentConfig is built only on the first start. Later starts reuse its settings even when
        // their options differ, while pluginConfig below is rebuilt on every start.
        if (agentConfig == null) {
            agentConfig = new AgentConfig(getApplication(), AgentConfig.create(application, options.getOptions()));
        }
        this.pluginConfig = new ServiceMetadataProvider(getApplication(),
                agentConfig.getSettings(),
                options.getPluginInfo(),
                features);
        // A missing pluginType gives false, because the comparison is made on the literal.
        reactNative = "ReactNative".equals(pluginConfig.getMetadata("pluginType"));
        if (reactNative) {
            String version = (String) pluginConfig.getMetadata("frameWorkVersion");
            getPluginVersions().put("ReactNative", version);
        }
        // Any options object that is not a SessionConfig turns crash reporting on.
        crashReporting = !(options instanceof SessionConfig) || ((SessionConfig) options).crashReporting;

        initAgent(options);
    }

    public final Map getPluginVersions() {
        // Created and stored on first use. Because the stored map is the same object that is
        // returned, later puts for ReactNative and Compose land in the metadata itself.
        Map pluginVersions = (Map) pluginConfig.getMetadata("pluginVersions");
        if (pluginVersions == null) {
            pluginVersions = new HashMap();
            pluginConfig.putMetadata("pluginVersions", pluginVersions);
        }
        return pluginVersions;
    }

    public boolean isStarted() {
        return this.started;
    }

    public ScreenRecorder getScreenRecorder() {
        return this.screenRecorder;
    }

    public Environment getMaskingConfig() {
        return this.maskingConfig;
    }

    public final void stopAgent() {
        // Each listener's onStop runs in its own try block, so one failure is logged and the rest
        // are still notified.
        Iterator iterator = agentListeners.iterator();
        while (iterator.hasNext()) {
            EventListener listener = (EventListener) iterator.next();
            try {
                listener.onStop();
            } catch (Exception e) {
                LOG.logException('e', "failed notifying agent stop for listener %s", e, listener);
            }
        }
        // State and agent listeners are detached at once, while the fields still hold this
        // session's instances, so a start before the flush queue is depleted keeps its own.
        detachStateListeners();
        // The copy is taken before detachListeners removes these entries. The depletion callback
        // therefore reaches this session's listeners and not any added by a later start.
        final Set stopped = new HashSet(agentListeners);
        detachListeners();
        // This session's agent listeners are notified a second time once pending flush work is
        // depleted.
        this.flushScheduler.runWhenQueueDepleted(() -> {
            Iterator depletedIterator = stopped.iterator();
            while (depletedIterator.hasNext()) {
                EventListener listener = (EventListener) depletedIterator.next();
                try {
                    listener.onQueueDepleted();
                } catch (Exception e) {
                    LOG.logException('e', "failed notifying queue depleted for listener %s", e, listener);
                }
            }
        });

    }

    public ServiceLocator getServiceLocator() {
        return this.serviceLocator;
    }

    public SessionListener getSessionObserver() {
        return this.sessionEvents;
    }

    public abstract void validateConfig(AgentOptions options);

    public abstract EventQueue createSessionPolicy();

    public abstract EndpointSet createNetworkManager();

    public abstract void cleanUp();

    public abstract void setUpPlatform();

    /**
     * Each lookup reads the agent's current fields. Ids 0, 5, 17, ids above 35 and components not
     * yet built or already released all give null, while ids 11 and 13 dereference remoteConfig
     * and sessionManager.
     */
    public class AgentServiceLocator implements ServiceLocator {
        public AgentServiceLocator() {
        }

        // Resolves a service by its numeric id.
        private Object resolveService(int serviceId) {
            switch (serviceId) {
                // Ids 1 and 2 both resolve to sessionRecorder.
                case 1:
                case 2:
                    return sessionRecorder;
                case 3:
                    return pluginConfig;
                case 4:
                    return sessionStore;
                case 6:
                    return getApplication();
                case 7:
                    return maskingConfig;
                case 8:
                    return eventProcessor;
                case 9:
                    return networkClient;
                case 10:
                    return scheduler;
                case 11:
                    return remoteConfig.getConfig();
                case 12:
                    return features;
                case 13:
                    return sessionManager.getSessionHandle();
                case 14:
                    return eventQueue;
                case 15:
                    // A new listener is built on each lookup, and setAuthToken ignores its
                    // argument. setSessionTokens passes the version found under the map's version
                    // key to sessionRecorder only when it is non-empty; a missing or "" value is
                    // skipped, and the whole map still goes to appSettings.
                    return new TokenListener() {
                        @Override
                        public void setAuthToken(String newVersion) {
                        }

                        @Override
                        public void setSessionTokens(Map configMap, boolean isCache) {
                            String cfgVerNew = (String) configMap.get("_cls_cfgver");
                            if (!TextUtils.isEmpty(cfgVerNew)) {
                                sessionRecorder.setConfigVersion(cfgVerNew);
                            }

                            ((TokenSink) appSettings).applyConfigMap(configMap, isCache);
                        }
                    };
                case 16:
                    return viewTagStore;
                case 18:
                    // Ids 18 and 30 also build a new object on every call instead of returning a
                    // field.
                    return new ConfigLoader(remoteConfig.getConfig(), getApplication(), appSettings);
                case 19:
                    return hostStateMonitor;
                case 20:
                    return dataEncoder;
                case 21:
                    return webViewTracker;
                case 22:
                    return sessionIdHolder;
                case 23:
                    return contextHelper;
                case 24:
                    return eventRepository;
                case 25:
                    return snapshotCoordinator;
                case 26:
                    return appSettings;
                case 27:
                    return crashHandler;
                case 28:
                    return screenTracker;
                case 29:
                    return composeBridge;
                case 30:
                    return new PixelCopyHelper();
                case 31:
                    return sessionPolicy;
                case 32:
                    return pluginViewRenderer;
                case 33:
                    return counterStore;
                case 34:
                    return agentExtension;
                case 35:
                    return eventSynchronizer;
                default:
                    return null;
            }
        }

        @Override
        public Object getService(int serviceId) {
            return resolveService(serviceId);
        }
    }

    public void optIn(Context context) {
        // Only the preference changes; an agent that is not running is not started by this.
        PreferenceReader sm = new PreferenceReader(context);
        sm.setBoolean("optOut", false);
        LOG.log('d', "The user has opted in for session monitoring");
    }

    public void addViewTracker(ViewTrackerBase viewTracker) {
        this.viewTrackers.add(viewTracker);
    }

    public void startScreenWithDelay(String screenName, int delay) {
        // screenTracker is built in initAgent and not nulled by releaseResources, so this and the
        // other screen calls need an agent that has been started at least once.
        this.screenTracker.startScreenDelayed(screenName, delay);
    }

    public void addSnapshotConsumer(Consumer snapshotConsumer) {
        ((ClarisiteServiceClient) this.serviceClient).setClseCallback(snapshotConsumer);
    }

    public void addAgentListener(EventListener eventListener) {
        this.agentListeners.add(eventListener);
    }

    public void addStateListener(ActivityLifecycleListener listener) {
        // Listeners added here are not among those detachStateListeners removes, so they stay on
        // remoteConfig across stopSession.
        this.remoteConfig.addListener(listener);
    }

    /**
     * The new session id reaches appSettings before the session task is created, and flush
     * scheduling is cancelled before the new task runs; if it ran, it starts again after it, under
     * the configuration in force (which loads once per start of the agent).
     */
    public void restartSession(boolean fetchConfiguration) {
        // Applies the crash-reporting choice of the latest start, which may differ from the one in
        // force when the handler was built.
        this.crashHandler.enabled = this.crashReporting;
        this.sessionIdHolder.newSession();
        String sessionId = this.sessionIdHolder.getSessionId();
        ((TokenSink) this.appSettings).setSessionId(sessionId);
        // The running state is read before cancel so that the decision to resume reflects
        // scheduling as it was before this call.
        boolean uploading = this.flushScheduler.running;
        this.flushScheduler.cancel();
        LOG.log('w', "fabrikam is already initialized, resetting session after continues call to start api, new session %s", sessionId);
        this.taskFactory.createSessionTask(fetchConfiguration).start();
        if (uploading) {
            this.flushScheduler.onConfig(this.remoteConfig.getConfig());
        }
        this.sessionTracker.startSession();
        this.webViewTracker.onEvent(this.serviceLocator);
        LOG.log('d', "Restarted session with fetchConfiguration: %s", fetchConfiguration);
        // Events held for the old session are dropped and the session handle is reset before the
        // crash handler is reinstalled.
        this.eventRepository.clearEvents();
        this.sessionManager.reset();
        // Uninstalling before installing gives a fresh install each restart.
        this.crashHandler.uninstall();
        this.crashHandler.install();
    }

    public boolean trackView(View view) throws FlushException {
        ViewTrackerBase tracker = null;
        Iterator iterator = this.viewTrackers.iterator();

        while (iterator.hasNext()) {
            ViewTrackerBase t = (ViewTrackerBase) iterator.next();
            // A null view is also offered to each tracker's accepts.
            if (t.accepts(view)) {
                tracker = t;
                break;
            }
        }

        // The class name is used only for the log and the exception; a null view is logged as
        // "NULL".
        String className = view != null ? view.getClass().getName() : "NULL";
        if (tracker == null) {
            LOG.log('w', "Failed matching tracker supporting view of type %s", className);
            // No accepting tracker yields false, while a tracker that accepts and then fails
            // throws FlushException instead.
            return false;
        } else if (!tracker.track(view)) {
            LOG.log('e', "Failed tracking view of type %s using tracker %s", className, tracker);
            throw new FlushException("Unexpected view type %s", className);
        } else {
            return true;
        }
    }

    public final ViewRectResolver setupCompose(AgentOptions options) {
        // setupCompose runs inside initAgent after start has already computed reactNative.
        // Overwriting pluginType with "Compose" therefore does not change reactNative for this
        // start.
        if (options.getComposeConfig() != null) {
            this.pluginConfig.putMetadata("pluginType", "Compose");
            this.composeEnabled = true;
            ViewRectResolver c = new ViewRectResolver(options.getComposeConfig(), this.sessionManager);
            String version = c.readPluginVersion(options.getContext());
            getPluginVersions().put("Compose", version);

            return c;
        } else {
            // Without a compose config a resolver is still returned through create, so
            // composeBridge is set either way.
            return ViewRectResolver.create(this.sessionManager);
        }
    }

    public String getScreenName() {
        return this.screenTracker.getScreenName();
    }

    public void optOut(Context context) {
        PreferenceReader sm = new PreferenceReader(context);
        // The preference is written whether or not the agent is running.
        sm.setBoolean("optOut", true);
        LOG.log('d', "The user has opted out from session monitoring");
        // When running, the session is stopped and stored events are cleared. A configuration with
        // monitorSession set to false is then handed to webViewTracker; any Throwable along the
        // way is only logged.
        if (this.started) {
            try {
                this.stopSession();
                (new EventStorageProvider(context)).createStorage().clearAll();
                Map overrides = new HashMap();
                overrides.put("monitorSession", Boolean.FALSE);
                ConfigWrapper config = new ConfigWrapper(overrides, 2, ConfigManager.getInstance());
                this.webViewTracker.update(config);
            } catch (Throwable e) {
                LOG.logException('e', "Failed stopping session for opt out user", e);
            }
        }
    }

    public void removeAgentListener(EventListener eventListener) {
        this.agentListeners.remove(eventListener);
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.sessionRecorder.setRecording(recordingEnabled);
    }

    /**
     * started is checked first, so integrationTokens, which stays null until initAgent, is never
     * touched before start.
     */
    public boolean isFeatureEnabled(int featureType) {
        // With a started agent, the answer comes from integrationTokens alone.
        return isStarted() && this.integrationTokens.isEnabled(featureType);
    }

    public boolean flush(FlushCallback callback) {
        // Needs sessionPolicy, which is set only between a full initAgent and stopSession.
        return this.sessionPolicy.flush(this.sessionIdHolder.getSessionId(), callback);
    }

    public void endScreen() {
        this.screenTracker.endScreen();
    }

    public final void initAgent(AgentOptions options) throws StartupCheckException {
        // A second start on a running agent becomes a session restart that fetches configuration.
        // Any failure there is logged, not thrown.
        if (this.started) {
            try {
                this.restartSession(true);
            } catch (Exception e) {
                LOG.logException('e', "Exception when restarting session", e);
            }

        } else {
            this.scheduler = new SchedulerListener();
            this.lifecycleObserver = new LifecycleObserver(this.scheduler, this.application);
            this.sessionManager = new PluginConfig(this.application, this.lifecycleObserver);
            this.composeBridge = this.setupCompose(options);
            this.contextHelper = new ContextHelper(this.getApplication());
            this.hostStateMonitor = new MetricsStep();
            AppContextHolder.setAppContext(this.getApplication());
            this.rootViewFinder = new RootViewFinder();

            // Exclusion (code 8) takes a short path. It gets a new session id, a locator and
            // webViewTracker as its only view tracker, sets ready while started stays false, and
            // tells session listeners the session is excluded with monitorSession off. Any other
            // code propagates out of start.
            try {
                (new SessionStarter(this.getApplication(), this.pluginConfig)).runChecks();
            } catch (StartupCheckException exception) {
                if (exception.getCode() != 8) {
                    throw exception;
                }

                this.sessionIdHolder.newSession();
                this.serviceLocator = new AgentServiceLocator();
                this.webViewTracker.onEvent(this.serviceLocator);
                this.addViewTracker(this.webViewTracker);
                this.ready = true;
                Map controllerSettings = new HashMap();
                controllerSettings.put("monitorSession", Boolean.FALSE);
                this.sessionEvents.onSessionExcluded(exception.getMessage(), controllerSettings);
                return;
            }

            // stopSession unregisters componentCallbacks but not activityCallbacks, and
            // releaseResources leaves activityCallbacks set. This call therefore removes a
            // previous session's activity callbacks before the new ones are registered below.
            this.unregisterCallbacks();
            this.sessionIdHolder.newSession();
            this.serviceLocator = new AgentServiceLocator();
            this.sessionRecorder = ActivityContext.create();
            this.sessionRecorder.init(this.reactNative);
            this.taskFactory = new SessionTaskFactory();
            this.sessionStore = new SessionEventListener();
            // sessionStore, built just above, is the shared sink handed to the queue, screen
            // tracker, writer, recorders, crash reporter and pipeline.
            this.eventQueue = new SessionEventQueue(this.sessionStore);
            this.screenRecorder.attach(this.eventQueue);
            this.screenTracker = new ScreenTracker(this.sessionStore, this.sessionRecorder, this.scheduler, this.reactNative, this.pluginConfig, this.screenRecorder);
            SessionWriter engineAdapter = new SessionWriter(this.sessionStore);
            this.networkClient = new SessionNetworkClient(engineAdapter);
            Event2 session = this.sessionManager.getSessionHandle();
            this.snapshotCoordinator = new SessionTracker2(this.contextHelper, session, this.features);
            this.maskingConfig = new MaskingRulesManager(this.getApplication(), Platform.get().getLevel(), (Integer) this.pluginConfig.getMetadata("defaultMaskingMode"));
            // appSettings is created only after newSession above, so it starts from this session's
            // id.
            this.appSettings = TokenSink.createProvider(this.pluginConfig, this.sessionIdHolder.getSessionId());
            this.integrationTokens = new IntegrationTokens(this.sessionEvents, this.appSettings, this.sessionIdHolder);
            this.viewTagStore = new ViewTagStore();
            this.serviceClient = new ClarisiteServiceClient(this.getApplication(), this.appSettings, this.pluginConfig, this.taskFactory, this.sessionRecorder, this.scheduler, this.sessionEvents, this);
            this.gestureRecorder = new GestureRecorder(this.sessionStore);
            this.crashReporter = new CrashReporter(ExecutorProvider.getExecutor(), this.sessionStore, this.sessionIdHolder);
            this.eventProcessor = new EventPipeline(this.sessionStore, this.networkClient, this.crashReporter, this.sessionRecorder);
            this.exceptionReporter = new UncaughtExceptionReporter(this.sessionStore);
            this.crashHandler = new CrashHandler(this.exceptionReporter);
            this.crashHandler.enabled = this.crashReporting;
            this.recordingPolicy = new RecordingPolicy(session);
            this.viewTreeReader = new ViewTreeReader(session);
            this.deviceInfo = new DeviceInfo(this.dataEncoder, VersionUtils.wrap(VersionUtils.unwrap(this.remoteConfig.getConfig()), Build.VERSION.SDK_INT));
            // serviceLocator already exists here, and its lookups read fields at call time, so
            // components built from here on also see entries assigned later in this block.
            this.pluginViewRenderer = new PluginViewRenderer(this.serviceLocator);
            // A subclass's createSessionPolicy can read the fields assigned above it, but not
            // eventRepository, networkManager, flushScheduler or the others assigned further down.
            this.sessionPolicy = this.createSessionPolicy();
            this.permissionChecker = PermissionCheckers.forContext(this.application);
            // A static flag, so the latest start's permission result is what every reader sees.
            PermissionState.hasNetworkPermission = this.permissionChecker.hasPermission("android.permission.ACCESS_NETWORK_STATE");
            this.eventRepository = new EventRepository(this.sessionStore);
            this.networkManager = new NetworkManagerImpl(this.createNetworkManager());
            // The same processor also serves as actionProcessor, as an orientation listener and as
            // the target of SessionRouter.
            EventProcessor ni = new EventProcessor(this.sessionPolicy, this.networkManager, this.scheduler, this.sessionIdHolder, this.sessionStore, this.sessionRecorder, engineAdapter, new FatalExceptionInterceptor(this.networkClient, this.scheduler), this.screenTracker, this.serviceLocator, this.pluginViewRenderer, this);
            this.actionProcessor = ni;
            SessionRouter dataRouter = new SessionRouter(ni);
            // Fragment and AndroidX support both default to true when the metadata lacks them;
            // SessionGate gets the negation of reactNative.
            ViewTypes viewModel = new ViewTypes(dataRouter, ExecutorProvider.getExecutor(), new SessionGate(this.eventProcessor, !this.reactNative), this.counterStore,
                    (Boolean) this.pluginConfig.getMetadataOrDefault("isFragmentsSupported", Boolean.TRUE),
                    (Boolean) this.pluginConfig.getMetadataOrDefault("isAndroidXSupported", Boolean.TRUE));
            this.eventDispatcher = new EventDispatcher();
            this.viewTracker = new WindowHookController(this.sessionRecorder, viewModel, this.rootViewFinder, (ViewEventHandler) this.actionProcessor,
                    this.eventDispatcher, this.maskingConfig, this.sessionStore, this.scheduler,
                    new ViewElementFactory(this.serviceLocator), this.listenerRegistry, this.pluginViewRenderer);
            this.eventDispatcher.addListener(this.screenTracker);
            this.eventDispatcher.addListener(this.viewTracker);
            this.eventDispatcher.addListener((ConfigChangeListener) this.actionProcessor);
            this.eventDispatcher.register(this.viewTracker);
            this.eventDispatcher.register((ViewLifecycleListener) this.actionProcessor);
            this.eventDispatcher.register(this.eventQueue);
            this.eventDispatcher.registerFirst(this.viewTracker);
            this.sessionRecorder.addCallback((ActivityEventCallback) this.scheduler);
            this.sessionRecorder.addCallback(this.gestureRecorder);
            this.componentCallbacks = new OrientationMonitor(this.sessionRecorder);
            this.componentCallbacks.addOrientationListener(ni);
            this.activityCallbacks = new ActivityCallbacks(this.sessionRecorder);
            // Every component registerListeners casts or adds is built by this point, including
            // serviceClient, sessionPolicy and eventRepository.
            this.registerListeners();
            this.registerViewTrackers();
            this.analyticsCollector = new AnalyticsCollector(this.scheduler, this, this.appSettings);
            // Must be created before attachListeners, which registers flushScheduler with
            // remoteConfig; stopAgent and restartSession also call into it.
            this.flushScheduler = new FlushScheduler(this.scheduler, this.sessionPolicy, this.serviceClient, this.analyticsCollector, this.features, 4000L, 10000L);
            // The subclass's platform setup runs before the interceptor is built and before any
            // listener is attached to remoteConfig.
            this.setUpPlatform();
            // Built from the configuration current at this point; later configurations reach it
            // through onConfig.
            this.httpInterceptor = new HttpCaptureInterceptor(this.sessionStore, this.remoteConfig.getConfig(), this.features);
            this.attachListeners();
            // Agent listeners are notified while started is still false, so isStarted,
            // getConfigValues and the session id getters answer as not started inside these
            // callbacks; and before the first session task, whose configuration may be applied on
            // its own thread at once, so each is set up (capture's recorder ...) when it comes.
            for (EventListener listener : (Set<EventListener>) this.agentListeners) {
                listener.onEvent(this.serviceLocator);
            }
            // The first session task runs only after attachListeners, so every listener added
            // there is already registered on remoteConfig when the task starts.
            this.taskFactory.createSessionTask(true).start();
            // sessionTracker is the constructor's synchronizer, so the same instance is started
            // again on each full initialization.
            this.sessionTracker.startSession();
            this.getApplication().registerComponentCallbacks(this.componentCallbacks);
            this.getApplication().registerActivityLifecycleCallbacks(this.activityCallbacks);
            LOG.log('i', "Northwind agent initialized [Package : %s; Version : %s; BuildType : %s; device : %s]", new Object[]{"com.northwind.mobile", "7.2206.0", "release", session});

            // ready and started are set only here, so an exception earlier in this block leaves
            // started false and a retried start goes through this build branch again.
            this.ready = true;
            this.started = true;
        }
    }


    @Override
    public void onSecurityViolation() {
        //Stop session and report violation
        LOG.log('e', "Security violation encountered, shutting down.");
        // stopSession only logs when the agent is not started, but session listeners are still
        // told of the failure.
        stopSession();
        sessionEvents.onSessionFailed(new FlushException("Security violation encountered, shutting down."));
    }

    public Tracker getTracker() {
        return viewTagStore;
    }

    public EventProcessorApi getEventProcessor() {
        return this.eventProcessor;
    }

    public String getReplayUrl() {
        // getActiveSessionId may create and save a session id as a side effect.
        if (!this.isStarted()) {
            return null;
        } else {
            String sessionId = this.getActiveSessionId();
            String uniqueRemoteConfigIdentifier = this.integrationTokens.getValue("crashlytics");
            // Without an integration token value the result is null. With token "base" and session
            // "abc" it is "base/integration_id:abc/replay?timeframe=month_1".
            return uniqueRemoteConfigIdentifier != null ? String.format("%s/integration_id:%s/replay?timeframe=month_1", uniqueRemoteConfigIdentifier, sessionId) : null;
        }
    }

    public EventRouter getSessionStore() {
        return this.sessionStore;
    }

    @Override
    public void onConfig(RemoteConfig2 cfg) {
        // httpInterceptor exists only from initAgent on; this method is reached as a config
        // listener only after attachListeners, which runs after the interceptor is built.
        this.httpInterceptor.applyConfig(cfg);
        // A configuration without takeSnapshot keeps snapshots on.
        boolean initialized = (Boolean) cfg.get("takeSnapshot", Boolean.TRUE);
        this.sessionManager.getSessionHandle().setTakeSnapshot(initialized);
        // A configuration without monitorSession counts as false, so it stops the session.
        initialized = (Boolean) cfg.get("monitorSession", Boolean.FALSE);
        if (!initialized) {
            this.stopSession();
        }

    }

    public Application getApplication() {
        return this.application;
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void onConfigError(Throwable ex) {
        // Any configuration error logs the session id and then stops the session, which only logs
        // if the agent never started.
        LOG.logException('e', "Startup process for session %s failed, shutting down...", ex, this.sessionIdHolder.getSessionId());
        this.stopSession();
    }

    public RemoteConfig getRemoteConfig() {
        return this.remoteConfig;
    }

    public ConfigSource getFeatures() {
        return this.features;
    }

    public String getActiveSessionId() {
        if (!this.isStarted()) {
            return null;
        } else {
            // Unlike getCurrentSessionId, this fills a missing id. A freshly generated id is saved
            // through appSettings, so the next call finds it.
            String sessionId = this.sessionIdHolder.findSessionId();
            if (sessionId == null) {
                sessionId = this.sessionIdHolder.generateSessionId();
                ((TokenSink) this.appSettings).saveSessionId(sessionId);
            }

            return sessionId;
        }
    }

    public boolean isInitialized() {
        return this.ready;
    }

    public String getCurrentSessionId() {
        // Never creates an id and returns null whenever the agent is not started.
        return this.isStarted() ? this.sessionIdHolder.getSessionId() : null;
    }

    /**
     * Every component used here must already be built; features goes through
     * addListenerFirst and the others are appended in the order listed.
     */
    public final void attachListeners() {
        this.remoteConfig.addListenerFirst(this.features);
        this.remoteConfig.addListener(this);
        this.remoteConfig.addListener(this.deviceInfo);
        this.remoteConfig.addListener(this.urlHookManager);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.logger);
        this.remoteConfig.addListener(this.webViewTracker);
        // The session policy comes from the subclass and is registered with no type check, unlike
        // in registerListeners.
        this.remoteConfig.addListener(this.sessionPolicy);
        this.remoteConfig.addListener(this.recordingPolicy);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.networkManager);
        this.remoteConfig.addListener(this.screenTracker);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.maskingConfig);
        this.remoteConfig.addListener(this.crashHandler);
        this.remoteConfig.addListener(this.snapshotCoordinator);
        this.remoteConfig.addListener(this.integrationTokens);
        this.remoteConfig.addListener(this.viewTreeReader);
        this.remoteConfig.addListener(this.eventProcessor);
        this.remoteConfig.addListener(this.eventRepository);
        this.remoteConfig.addListener((WindowHookController) this.viewTracker);
        this.remoteConfig.addListener(this.flushScheduler);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.actionProcessor);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.eventSynchronizer);
        this.remoteConfig.addListener((ActivityLifecycleListener) this.serviceClient);
        this.remoteConfig.addListener(this.eventDispatcher);
    }

    public void registerListeners() {
        this.addAgentListener(this.sessionRecorder);
        this.addAgentListener(this.urlHookManager);
        this.addAgentListener((EventListener) this.logger);
        this.addAgentListener(this.viewTracker);
        this.addAgentListener(this.webViewTracker);
        this.addAgentListener((SessionEventListener) this.sessionStore);
        this.addAgentListener((SchedulerListener) this.scheduler);
        this.addAgentListener((ClarisiteServiceClient) this.serviceClient);
        this.addAgentListener(this.eventQueue);
        this.addAgentListener(this.gestureRecorder);
        this.addAgentListener(this.eventRepository);

        // The subclass's policy becomes an agent listener only when it implements EventListener;
        // detachListeners makes the same check.
        if (this.sessionPolicy instanceof EventListener) {
            this.addAgentListener((EventListener) this.sessionPolicy);
        }

        // The listenerRegistry holds a separate set of four registrations, undone at the end of
        // detachListeners.
        this.listenerRegistry.register(this.viewTracker);
        this.listenerRegistry.register(this.sessionRecorder);
        this.listenerRegistry.register(this.eventQueue);
        this.listenerRegistry.register((ViewLifecycleListener) this.actionProcessor);
    }

    public final void registerViewTrackers() {
        // webViewTracker is the same object across starts, and the set keeps it once. stopSession
        // removes only viewTracker from the set.
        this.addViewTracker(this.webViewTracker);
        this.addViewTracker((ViewTrackerBase) this.viewTracker);
    }

    public void releaseResources() {
        // Nine fields are nulled here; the other components stay referenced until the next
        // initAgent replaces them.
        AppContextHolder.clearAppContext();
        this.networkManager = null;
        this.actionProcessor = null;
        this.maskingConfig = null;
        this.componentCallbacks = null;
        // getApplication returns null from here until start resolves the Application again.
        this.application = null;
        this.sessionPolicy = null;
        this.flushScheduler = null;
        this.recordingPolicy = null;
        this.viewTracker = null;
    }

    public void stopSession() {
        if (!this.started) {
            LOG.log('w', "Northwind services weren't initialized yet.");
        } else {
            // stopAgent runs first, while the fields it detaches still hold this session's
            // instances.
            this.stopAgent();
            // getApplication is used here, before releaseResources nulls the application.
            this.getApplication().unregisterComponentCallbacks(this.componentCallbacks);
            this.sessionEvents.onSessionStopped();
            this.crashHandler.uninstall();
            this.viewTrackers.remove(this.viewTracker);
            ActivityContext.reset();
            // The subclass's cleanUp runs before releaseResources, so it can still read every
            // field.
            this.cleanUp();
            this.releaseResources();
            LOG.log('i', "Northwind agent released");
            LOG.log('d', "on shutdown - agentLifecycleListeners state %s", this.agentListeners);
            // The next start loads the configuration again for its session.
            BaseConfigManager.initialized.set(false);
            // started is cleared last, so the getters answer as started until the teardown is
            // complete.
            this.started = false;
        }
    }

    public final void unregisterCallbacks() {
        this.getApplication().unregisterActivityLifecycleCallbacks(this.activityCallbacks);
        this.getApplication().unregisterComponentCallbacks(this.componentCallbacks);
    }

    /**
     * Builds a new config manager for every session task and keeps the latest one in configManager
     * for getConfigCache.
     */
    public class SessionTaskFactory implements ResultFactory {
        public BaseConfigManager configManager;

        public SessionTaskFactory() {
        }

        @Override
        public LightModeHandler createSessionTask(boolean fetchConfiguration) {
            String cfgPath = (String) pluginConfig.getMetadataOrDefault("configPath", null);
            // Offline execution defaults to off when the metadata lacks the flag.
            boolean lightMode = (Boolean) pluginConfig.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);
            Object defaultState = ConfigManagerImpl.DEFAULT_STATE;
            Application application = SessionAgent.this.getApplication();
            Event2 session = SessionAgent.this.sessionManager.getSessionHandle();
            BaseConfigManager configManager = new ConfigManagerImpl(SessionAgent.this.remoteConfig, SessionAgent.this.analyticsCollector, SessionAgent.this.scheduler, SessionAgent.this.sessionStore, application, new PreferenceReader(application), session, SessionAgent.this.sessionManager, SessionAgent.this.features, SessionAgent.this.crashHandler, SessionAgent.this.permissionChecker, SessionAgent.this.serviceLocator, lightMode, fetchConfiguration);
            // ConfigUpdateListener is added before the agent itself, whose onConfig and
            // onConfigError then react to results.
            configManager.addConfigListener(new ConfigUpdateListener(SessionAgent.this.remoteConfig, SessionAgent.this.recordingPolicy, SessionAgent.this.sessionEvents));
            configManager.addConfigListener(SessionAgent.this);
            this.configManager = configManager;
            return configManager;
        }

        /** Invalidating drops the stored configuration of the last session task. */
        @Override
        public ConfigCache getConfigCache() {
            // The lambda reads configManager when it runs. It clears whichever manager is latest
            // at that moment, which may not be the one current when getConfigCache was called.
            return () -> {
                if (configManager != null) {
                    configManager.clearConfiguration();
                }
            };
        }

        @Override
        public LightModeHandler createOfflineTask() {
            boolean lightMode = (Boolean) pluginConfig.getMetadataOrDefault("permitOfflineExecution", Boolean.FALSE);
            return new OfflineSessionTask(SessionAgent.this.remoteConfig, SessionAgent.this.analyticsCollector, SessionAgent.this.getApplication(), SessionAgent.this.scheduler, SessionAgent.this.sessionManager.getSessionHandle(), SessionAgent.this.serviceLocator, lightMode, SessionAgent.this.sessionEvents);
        }

        @Override
        public LightModeHandler createBatchTask(List eventList, boolean initialized) {
            // A new uploader is built for each batch, and the boolean is passed through to the
            // termination task unchanged.
            Application application = SessionAgent.this.getApplication();
            TaskScheduler executor = SessionAgent.this.scheduler;
            RemoteConfig2 config = SessionAgent.this.remoteConfig.getConfig();
            return new AppTerminationTask(executor, config, new BatchUploader(ServiceUtils.create(application, ServiceConfigFactory.create(SessionAgent.this.appSettings, SessionAgent.this.serviceLocator))), eventList, initialized, application);
        }
    }

    /**
     * Marks the session handle active and sets takeSnapshot false in the current configuration. It
     * then schedules a one-off LoadConfig task with zero delay that pushes that configuration to
     * the hub's listeners.
     */
    public static class SnapshotStopTask implements LightModeHandler {
        public final RemoteConfig stateHub;
        public final Event2 sessionHolder;
        public final TaskScheduler scheduler;

        public SnapshotStopTask(Event2 holder, RemoteConfig hub, TaskScheduler scheduler) {
            this.stateHub = hub;
            this.sessionHolder = holder;
            this.scheduler = scheduler;
        }

        @Override
        public boolean start() {
            this.sessionHolder.setActive(true);
            RemoteConfig2 cfg = this.stateHub.getConfig();
            cfg.put("takeSnapshot", Boolean.FALSE);

            try {
                this.scheduler.scheduleOnce(() -> {
                    this.stateHub.notifyListeners(cfg);
                }, TaskScheduler.TaskType.LoadConfig, false, 0L);
            } catch (SchedulerException e) {
                // A scheduling failure is only logged, so start still reports true even though no
                // listener was notified.
                LOG.logException('e', "snapshot stop flow failed notifying configuration listeners", e);
            }

            return true;
        }
    }
}
