/*
 * Sends analytics event batches and session-event requests to a background service as request
 * bundles, and routes the service's replies back to per-request callbacks. The constructor starts
 * a ServiceHandlerThread; once its Looper is prepared, initReceiver creates the
 * ServiceResultReceiver (which makes isBound true), and if that does not happen within 10 seconds
 * onError reports a session failure. pendingCallbacks holds at most one callback per request code:
 * registerCallback claims a slot, and a reply, a failed dispatch or onQueueDepleted clears it.
 * onConfig switches the event transport and the additional report URL, while replies also carry
 * tokens, config-version invalidation and the clse value.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import unnamed.Bundles.BundleBuilder;
import unnamed.Bundles.BundleFactory;

public class ClarisiteServiceClient implements AgentMetadataHolder, AgentMetadataHolder.ServiceReceiverCallback, EventListener, ActivityLifecycleListener {

    public static final Logger LOGGER = LoggerFactory.getLogger(ClarisiteServiceClient.class);

    /**
     * One slot per request code (0, 1 and 5 are used here), indexed directly by that code; a
     * non-null entry means a request of that type is still awaiting its reply.
     */
    public final AtomicReferenceArray pendingCallbacks;

    public ResultReceiver receiver;

    public final AppSettingsProvider listener;
    public final ResultFactory taskFactory;
    public final SessionState sessionState;
    public final ConfigMap config;
    public final Context context;
    public final SessionListener sessionListener;
    public final SecurityListener securityListener;
    public BundleFactory bundleFactory;
    /**
     * Picks the request code for sendEvents: true sends code 0 with the events inside the bundle,
     * false sends code 5; recomputed on every onConfig.
     */
    public boolean useRpc = true;
    /**
     * Receives each non-empty clse value from a reply; exceptions it throws are logged and do not
     * stop the rest of reply handling.
     */
    public Consumer clseCallback;
    public ServiceHandlerThread handlerThread;

    @Override
    public void onStop() {
    }

    public ClarisiteServiceClient(Context context, AppSettingsProvider listener, ConfigMap config, ResultFactory taskFactory, SessionState sessionState, TaskScheduler eventScheduler, SessionListener sessionListener, SecurityListener securityListener) {
        this.context = context;
        this.listener = listener;
        // Request codes must stay below TASK_SLOTS.length, since they are used directly as indexes
        // into this array.
        this.pendingCallbacks = new AtomicReferenceArray(TASK_SLOTS.length);
        this.config = config;
        this.bundleFactory = config.createWorker();
        this.taskFactory = taskFactory;
        this.sessionState = sessionState;
        this.sessionListener = sessionListener;
        this.securityListener = securityListener;

        // The thread and its 10 second Looper timeout start here, so replies cannot be received
        // until onLooperPrepared has called initReceiver.
        this.handlerThread = new ServiceHandlerThread(eventScheduler);
        this.handlerThread.startWithCallback(this);
    }

    /**
     * Parcelable events pass through unchanged and AnalyticsEvent instances are wrapped; any other
     * type yields null, which toParcelableList drops with an error log.
     */
    public static Parcelable toParcelable(Event eventData) {
        if (eventData instanceof Parcelable) {
            return (Parcelable) eventData;
        } else if (eventData instanceof AnalyticsEvent) {
            return new ParcelableEvent((AnalyticsEvent) eventData);
        }
        return null;
    }

    @Override
    public void onError(Throwable e) {
        final String msg = e.getMessage();
        LOGGER.log('s', msg);
        sessionListener.onSessionFailed(e);
    }

    @Override
    public void onQueueDepleted() {
        // Stops the reply thread, then drops every pending callback without notifying it, and
        // nulls the receiver so isBound turns false.
        if (null != handlerThread) {
            handlerThread.quit();
        }
        for (int i = 0; i < pendingCallbacks.length(); i++) {
            pendingCallbacks.set(i, null);
        }
        receiver = null;
    }

    @Override
    public void onEvent(ServiceLocator serviceLocator) {
    }

    @Override
    public void sendEvents(List events, ResultCallback callback) {
        int request = useRpc ? 0 : 5;
        // The slot is claimed before anything is built, so a second concurrent send of the same
        // code throws RejectedExecutionException and nothing is dispatched.
        registerCallback(request, callback);
        BundleBuilder bundleBuilder = createRequestBundle(request);
        // Every event gets the same flag, based on whether metadata exists at the moment of
        // sending.
        boolean addMetadata = listener.getMetadata() != null;
        for (Event eventData : (List<Event>) events) {
            eventData.setAddMetadata(addMetadata);
        }
        // request 0 carries the events in the bundle, the other request hands them over through ConfigHolder
        if (request == 0) {
            bundleBuilder.putArrayList("events", toParcelableList(events));
        } else {
            // A static field shared by all instances; each code-5 send replaces whatever list was
            // stored there before.
            ConfigHolder.pendingEvents = events;
        }
        dispatchRequest(request, bundleBuilder);
    }

    @Override
    public void onConfig(RemoteConfig2 configMap) {
        // The factory is rebuilt on every config delivery, so later dispatches use the latest
        // worker.
        bundleFactory = config.createWorker();
        // The config value defaults to true, and forceRpc overrides a false value; for example, a
        // missing key with forceRpc false still yields true.
        useRpc = (Boolean) configMap.get("useRpc", Boolean.TRUE) || config.forceRpc();
        Boolean updateReportUrl;
        String addReportUrl;
        // Type 1 carries the additional report URL section, which is refused while RPC transport
        // is active; a valid reportUrl is set (with cuid appended when present), an invalid one is
        // ignored, and a missing reportUrl key clears the URL by setting null.
        if(configMap.getType() == 1){
            if(useRpc){
                LOGGER.log('w', "additional host reporting is not permitted when useRpc is set to true");
                return;
            }
            configMap = configMap.getSection("additionalReportUrl");
            if(configMap.hasKey("reportUrl")){
                addReportUrl = (String) configMap.get("reportUrl");
                if(UrlUtils.isValidUrl(addReportUrl)){
                    updateReportUrl = true;
                }else {
                    LOGGER.log('w', "Received invalid url %s for additionalReportUrl config. ignoring...", addReportUrl);
                    return;
                }
                String cuid = (String)configMap.get("cuid");
                if(null != cuid){
                    addReportUrl = UrlUtils.appendCuid(addReportUrl, cuid);
                }
            }else{
                updateReportUrl = true;
                addReportUrl = null;
            }
        }else{
            // For other config types the URL is cleared only when disableAdditionalReportUrl is
            // true; when false, the current URL is left untouched.
            updateReportUrl = (Boolean) configMap.get("disableAdditionalReportUrl", Boolean.FALSE);
            addReportUrl = null;
        }

        if(updateReportUrl) {
            listener.setAdditionalReportUrl(addReportUrl);
        }
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void sendSessionEvents(List sessionIds, String sessionDownloadID, ResultCallback callback) {
        // Session-event requests always use code 1; the IDs are copied into a new ArrayList before
        // being added to the bundle.
        int request = 1;
        registerCallback(request, callback);
        BundleBuilder bundleBuilder = createRequestBundle(request);
        bundleBuilder.putList("event_ids", new ArrayList<>(sessionIds));
        bundleBuilder.putString("session", sessionDownloadID);
        dispatchRequest(request, bundleBuilder);
    }

    @Override
    public boolean hasPendingCallback(int requestType) {
        return pendingCallbacks.get(requestType) != null;
    }

    /**
     * A null callback claims no slot, so the request is still sent but its reply is not delivered
     * to anyone; otherwise compareAndSet succeeds only when the slot is empty, which allows one
     * outstanding callback per code.
     */
    public final void registerCallback(int request, ResultCallback callback) {
        if (null == callback) {
            return;
        }
        if (!pendingCallbacks.compareAndSet(request, null, callback)) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", request));
        }
    }

    public final void dispatchRequest(int request, BundleBuilder bundleBuilder) {
        try {
            // On any exception the slot is freed and the callback receives onFailure; when no
            // callback was registered, nothing further is reported.
            bundleFactory.populateBundle(context, bundleBuilder);
        } catch (Exception e) {
            ResultCallback callback = (ResultCallback) pendingCallbacks.getAndSet(request, null);
            if (null != callback) {
                callback.onFailure(e);
            }
        }
    }

    public static ArrayList toParcelableList(List events) {
        // The capacity is preallocated to the input size; the result can be shorter, because
        // unconvertible events are skipped.
        ArrayList<Parcelable> parcelables = new ArrayList<>(events.size());
        for (Event event : (List<Event>) events) {
            Parcelable parcelable = toParcelable(event);
            if (null != parcelable) {
                parcelables.add(parcelable);
            } else {
                LOGGER.log('e', "Converting Data from Model returned NULL!!");
            }
        }
        return parcelables;
    }

    @Override
    public boolean isBound() {
        return null != receiver;
    }

    @Override
    public void initReceiver(Looper looper) {
        receiver = new ServiceResultReceiver(new Handler(looper));
    }

    public final void removeConfigVersion(Map tokenMap) {
        // When the reply carries a config version worth reporting, the key is stripped before the
        // token map reaches updateTokens, and the cached config is invalidated.
        if (shouldReport((String) tokenMap.get("_cls_cfgver"))) {
            tokenMap.remove("_cls_cfgver");
            taskFactory.getConfigCache().invalidate();
        }
    }

    public void setClseCallback(Consumer callback){
        clseCallback = callback;
    }

    public final boolean shouldReport(String configVersion) {
        // Empty or "0" versions are never reported; otherwise a version is reported on a new
        // session or when it differs from the stored one, e.g. "3" against stored "2" gives true,
        // and "3" against stored "3" gives false outside a new session.
        return !TextUtils.isEmpty(configVersion) && !configVersion.equals("0") && (sessionState.isNewSession() || !sessionState.getConfigVersion().equals(configVersion));
    }

    public final BundleBuilder createRequestBundle(int request) {
        // Every request carries its code, the reply receiver (null if initReceiver has not run
        // yet) and the listener as agentMetadata; the listener must be Parcelable or the cast
        // throws ClassCastException.
        BundleBuilder bundleBuilder = bundleFactory.createBuilder(context);
        bundleBuilder.putInt("Request", request);
        bundleBuilder.putParcelable("receiver", receiver);
        bundleBuilder.putParcelable("agentMetadata", (Parcelable) listener);
        return bundleBuilder;
    }

    public class ServiceResultReceiver extends ResultReceiver {

        public ServiceResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Only this result code is processed; any other code is ignored entirely and leaves
            // the pending callback in place.
            if (85492 == resultCode) {
                int requestType = resultData.getInt("Request", -1);
                boolean securityBreach = resultData.getBoolean("securityBreach", false);
                // On a security breach the listener is notified and the callback slot is emptied
                // without calling it, so the final lookup finds null and no onSuccess is sent;
                // token and clse handling still run.
                if (securityBreach){
                    if(null != getSecurityListener(ClarisiteServiceClient.this)){
                        securityListener.onSecurityViolation();
                    }
                    pendingCallbacks.getAndSet(requestType, null);
                }
                Bundle token = resultData.getBundle("token");
                // Token values are read as strings; config-version handling runs first because it
                // may remove a key, and updateTokens is called with true even when the map is
                // empty.
                if (null != token) {
                    Map<String, Object> tokenMap = new HashMap<>();
                    Set<String> keys = token.keySet();
                    for (String key : keys) {
                        tokenMap.put(key, token.getString(key));
                    }
                    if(!tokenMap.isEmpty()){
                        handleTokenMap(ClarisiteServiceClient.this, tokenMap);
                    }
                    getListener(ClarisiteServiceClient.this).updateTokens(tokenMap, true);
                }
                Bundle addToken = resultData.getBundle("additionalToken");
                // Additional tokens skip config-version handling and are passed with false.
                if (null != addToken) {
                    Map<String, Object> tokenMap = new HashMap<>();
                    Set<String> keys = addToken.keySet();
                    for (String key : keys) {
                        tokenMap.put(key, addToken.getString(key));
                    }
                    getListener(ClarisiteServiceClient.this).updateTokens(tokenMap, false);
                }
                String clse = resultData.getString("clse");
                if (! TextUtils.isEmpty(clse)){
                    getListener(ClarisiteServiceClient.this).setClse(clse);
                    if(null != clseCallback){
                        try {
                            clseCallback.accept(clse);
                        } catch (Exception e) {
                            LOGGER.logException('e', "error calling clseCallback ", e);
                        }
                    }
                }
                // The slot is taken and cleared atomically, so each reply completes a registered
                // callback at most once, passing it the whole reply bundle.
                ResultCallback callback = (ResultCallback) getPendingCallbacks(ClarisiteServiceClient.this).getAndSet(requestType, null);
                if (null != callback) {
                    callback.onSuccess(new ClarisiteResult(resultData));
                }
            }
        }
    }

    /**
     * Static accessors let the inner receiver reach the outer instance's members.
     */
    public static void handleTokenMap(ClarisiteServiceClient client, Map tokenMap) {
        client.removeConfigVersion(tokenMap);
    }

    public static AppSettingsProvider getListener(ClarisiteServiceClient client){
        return client.listener;
    }

    public static AtomicReferenceArray getPendingCallbacks(ClarisiteServiceClient client){
        return client.pendingCallbacks;
    }

    public static SecurityListener getSecurityListener(ClarisiteServiceClient client) {
        return client.securityListener;
    }

    /**
     * A read-only view over the reply bundle; missing keys return 0 or false, per Bundle defaults.
     */
    public static class ClarisiteResult implements ResultReader {

        public final Bundle bundle;

        public ClarisiteResult(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return bundle.getBoolean(key);
        }
    }

    /**
     * A Helper Thread used to manage ResultReceiver and poll Looper availability.
     */
    public static class ServiceHandlerThread extends HandlerThread {

        public static final Logger LOGGER = LoggerFactory.getLogger(ServiceHandlerThread.class);
        public final TaskScheduler scheduler;
        public long startTime;
        public ServiceReceiverCallback callback;

        public ServiceHandlerThread(TaskScheduler scheduler) {
            super("ClarisiteService.Handler");
            this.scheduler = scheduler;
        }

        /**
         * Must be called once, before any reply is expected; the callback receives either
         * initReceiver or onError.
         */
        public void startWithCallback(ServiceReceiverCallback callback) {
            this.callback = callback;
            startTime = System.currentTimeMillis();
            // Scheduling before start ensures that onLooperPrepared's cancelTask always finds the
            // timer; if the thread started first, the cancel could run early and the timeout would
            // later fire as a false failure.
            scheduleTimeout();
            // Start Thread after registering timeout task!
            super.start();
        }

        public final void scheduleTimeout() {
            try {
                // A one-shot 10000 ms timer; if scheduling itself fails, onError is reported at
                // once, yet the thread is still started afterwards.
                scheduler.scheduleOnce(this::onTimeout, TaskScheduler.TaskType.LooperTimer, true, 10000L);
            } catch (SchedulerException se) {
                LOGGER.logException('e', "Exception when attempting to register Task HandlerThread preparation timeout", se);
                callback.onError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
            }
        }

        public final void onTimeout() {
            callback.onError(new Throwable("Initializing ServiceReceiver failed, Looper preparation timed out!"));
        }

        @Override
        public void onLooperPrepared() {
            scheduler.cancelTask(TaskScheduler.TaskType.LooperTimer);
            final long durationInMs = System.currentTimeMillis() - startTime;
            LOGGER.log('d', "Looper preparation duration: %s ms", durationInMs);
            Looper looper = getLooper();
            if (null == looper) {
                callback.onError(new Throwable("Initializing ServiceReceiver failed, Looper returned as NULL!"));
            } else {
                callback.initReceiver(looper);
            }
        }
    }
}
