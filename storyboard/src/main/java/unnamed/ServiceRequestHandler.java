/*
 * Handles a work request delivered as a map. handleRequest reads the ResultReceiver and agent
 * metadata, turns the map into a ConfigHolder through parseRequest, and runs it via
 * WorkRequestService once init has succeeded. Each path then ends in sendResult, which packs the
 * outcome into a Bundle for the receiver. init must run first: it records whether the service runs
 * in a separate process and, in that case or when no app context is held yet, stores the context
 * and loads configuration from preferences. The context is held weakly, so store creation, init
 * and configuration loading skip their work once it has been collected.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceRequestHandler {
    public static final Logger logger = LoggerFactory
            .getLogger(ServiceRequestHandler.class);

    public WeakReference<Context> contextRef;
    public Class serviceClass;


    /**
     * Stays false until init completes without error; while false, handleRequest answers every
     * parsed request with FAILURE.
     */
    public boolean initialized = false;
    public boolean remoteProcess = false;
    public KeyValueStore store;
    public WorkRequestService dataProvider;

    public ServiceRequestHandler(Context context) {
        if (context != null) {
            this.contextRef = new WeakReference<>(context);
            this.dataProvider = new WorkRequestService(context);
            // The runtime class of the given context is kept as the component whose manifest entry
            // init inspects.
            this.serviceClass = context.getClass();
        }
    }

    /**
     * The store is created lazily; while the context is alive and creation yields null, each call
     * tries again.
     */
    public final KeyValueStore getStore() {
        Context context = contextRef.get();
        if (store == null && context != null) {
            store = new EventStorageProvider(context).createStorage();
        }
        return store;
    }

    /**
     * Returns null when no store is available, which parseRequest treats as no events.
     */
    public final List<Event> queryStore(@NonNull String sessionId,
                                               @NonNull List eventIds) {
        List events = null;
        if (getStore() != null) {
            events = (List) getStore().getEventsByIds(sessionId, eventIds);
        }
        return events;
    }



    /**
     * Each key and value must be a String, or the cast throws ClassCastException.
     */
    public static Bundle toBundle(Map token) {
        Bundle bundle = new Bundle();
        Set<Map.Entry> toSet = token.entrySet();
        for (Map.Entry entry : toSet) {
            bundle.putString((String) entry.getKey(), (String) entry.getValue());
        }
        return bundle;
    }

    public void sendResult(ResultReceiver resultReceiver, ResultStatus result,
                           Map token, Map additionalToken, String clse,
                           int requestType) {
        // With a null receiver or result nothing is sent and only an error is logged.
        if (resultReceiver != null && result != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", result.isSuccess());
            if (result.isSecurityBreach()) {
                bundle.putBoolean("securityBreach", true);
            }
            bundle.putInt("completedEvents", result.getCompletedEvents());
            bundle.putInt("duration", result.getDuration());
            bundle.putInt("size", result.getSize());
            // The request type is echoed back so the receiver can tell which request this result
            // answers.
            bundle.putInt("Request", requestType);
            if (token != null && !token.isEmpty()) {
                bundle.putBundle("token", toBundle(token));
            }
            if (additionalToken != null && !additionalToken.isEmpty()) {
                bundle.putBundle("additionalToken", toBundle(additionalToken));
            }
            if (!TextUtils.isEmpty(clse)) {
                bundle.putString("clse", clse);
            }
            String customData = result.getCustomData();
            if (!TextUtils.isEmpty(customData)) {
                bundle.putString("customData", customData);
            }
            // The result code is fixed, so receivers tell outcomes apart only by the Bundle
            // contents.
            resultReceiver.send(85492, bundle);
        } else {
            logger.log('e',"Can't send result response resultReceiver is NULL " );
        }
    }

    /**
     * Accepts either an Event or a ParcelableEvent wrapper and returns null for anything else;
     * parseRequest still adds that null to its list.
     */
    public static Event toWorkEvent(Parcelable event) {
        if (event instanceof Event) {
            return (Event) event;
        }
        if (event instanceof ParcelableEvent) {
            return ((ParcelableEvent) event).getEvent();
        }
        return null;
    }

    /**
     * Maps the "Request" code to a ConfigHolder: 2 gives a holder without events, 0 takes the
     * "events" list, 1 loads events from the store by "session" and "event_ids", and 5 drains the
     * static pending list. Any other code gives a holder with an empty list. A non-Integer
     * "Request" throws ClassCastException here, which handleRequest catches.
     */
    public ConfigHolder parseRequest(Map dataMap) {
        Integer requestObject = (Integer) dataMap.get("Request");
        int request;
        if (requestObject != null) {
            request = requestObject.intValue();
        } else {
            request = -1;
        }
        ConfigHolder configHolder = null;
        if (request == 2) {
            configHolder = new ConfigHolder(2);
        } else {
            List<Event> events = new ArrayList<Event>();
            if (request == 0) {
                Object eventList = dataMap.get("events");
                if (eventList instanceof List) {
                    // Each element is cast to Parcelable, so a list holding anything else throws
                    // ClassCastException.
                    for (Object event : (List) eventList) {
                        events.add(toWorkEvent((Parcelable) event));
                    }
                }
            } else if (request == 1) {
                Object eventIds = dataMap.get("event_ids");
                if (eventIds instanceof List) {
                    // Code 1 returns null, not an empty holder, when the ids are missing or empty
                    // or the session is not a String; handleRequest then reports FAILURE.
                    if (!((List) eventIds).isEmpty()) {
                        Object sessionId = dataMap.get("session");
                        if (sessionId instanceof String) {
                            List queryEvents = queryStore((String) sessionId, (List) eventIds);
                            if (queryEvents != null) {
                                events.addAll(queryEvents);
                            }
                        } else {
                            logger.log('w',"can't work with empty sessionId");
                            return null;
                        }
                    } else {
                        logger.log('w',"can't work with empty eventIds");
                        return null;
                    }
                } else {
                    logger.log('w',"can't work with empty eventIds");
                    return null;
                }
            } else if (request == 5) {
                try {
                    List pendEvents = ConfigHolder.pendingEvents;
                    if (pendEvents != null) {
                        events.addAll(pendEvents);
                    }

                } finally {
                    ConfigHolder.pendingEvents = null;
                }

            }
            configHolder = new ConfigHolder(request, events);
        }
        return configHolder;
    }

    public void init() {
        try {
            Context appContext = contextRef.get();
            if (appContext != null) {
                logger.log('d',"%s Init", this.getClass().getSimpleName());

                ServiceMetadataProvider metadataProvider = new ServiceMetadataProvider(appContext, serviceClass, new HashMap<String, Object>(), null);
                // A null config is passed because only the process name is needed here.
                remoteProcess = metadataProvider.isRemoteProcess();

                // Configuration is loaded only in a separate process or before any app context has
                // been stored, so an existing context is not replaced within the main process.
                if (remoteProcess || AppContextHolder.isAppContextMissing()) {
                    AppContextHolder.setAppContext(appContext);

                    this.loadConfiguration();
                }

                logger.log('d',"%s init successfully", this.getClass().getSimpleName());

                initialized = true;
            } else {
                logger.log('d',"Failed init %s, context is null", this.getClass().getSimpleName());
                initialized = false;
            }
        } catch (final Exception ex) {
            logger.logException('e',"Failed init %s", ex, this.getClass().getSimpleName());
            initialized = false; // skipping service
        }
    }


    /** The map's "Request" value, or -1 when it holds no Integer. */
    public static int requestType(Map dataMap) {
        Object request = dataMap.get("Request");
        return request instanceof Integer ? (Integer) request : -1;
    }

    /**
     * The steps run in order: parse, then metadata and receiver checks, then execution. A failure
     * at any step sends FAILURE and returns.
     */
    public void handleRequest(Map dataMap) {
        ResultReceiver resultReceiver = null;
        ConfigHolder configHolder = null;
        try {
            resultReceiver = (ResultReceiver) CollectionUtils.get(dataMap, "receiver", null);
            configHolder = parseRequest(dataMap);
        } catch (Exception ex) {
            logger.logException('e',"Failed parsing work request using dataMap %s", ex, MapFormatter.format(dataMap));
            // No ConfigHolder exists yet, so the type is read straight from the map, and only
            // primary tokens are sent.
            sendResult(resultReceiver, ResultStatus.FAILURE, this.dataProvider.getPrimaryTokens(), null, null, requestType(dataMap));
            return;
        }
        if (configHolder == null) {
            sendResult(resultReceiver, ResultStatus.FAILURE, this.dataProvider.getPrimaryTokens(), null, null, requestType(dataMap));
            return;
        }

        AppSettingsProvider appSettingsProvider = null;
        try {
            appSettingsProvider = (AppSettingsProvider) CollectionUtils.get(dataMap, "agentMetadata", null);
        } catch (Exception ex) {
            logger.logException('e',"Exception when trying to parse dataMap %s", ex, MapFormatter.format(dataMap));
        }

        // Past this check both the receiver and the metadata are non-null, so the later sendResult
        // calls do deliver.
        if (appSettingsProvider == null || resultReceiver == null) {
            logger.log('e',"cant parse agent metadata and resultReceiver using dataMap %s", MapFormatter.format(dataMap));
            sendResult(resultReceiver, ResultStatus.FAILURE, this.dataProvider.getPrimaryTokens(), this.dataProvider.getSecondaryTokens(), this.dataProvider.getAuthToken(), configHolder.getRequestType());
            return;
        }

        ResultStatus result = null;

        try {
            if (initialized) {
                result = this.dataProvider.executeWorkRequest(configHolder, appSettingsProvider, AgentMetadataUtils.fromRemoteConfig(this.dataProvider.resolveService(11)));
            } else {
                result = ResultStatus.FAILURE;
                logger.log('w',"Contoso Job initialization process failed aborting service request...");
            }



            // Tokens are read after execution, so they reflect any changes the request made.
            sendResult(resultReceiver, result, this.dataProvider.getPrimaryTokens(), this.dataProvider.getSecondaryTokens(), this.dataProvider.getAuthToken(), configHolder.getRequestType());
        } catch (Exception ex) {
            logger.logException('e',"Exception when trying to perform action %s", ex, configHolder.getRequestType());
            sendResult(resultReceiver, ResultStatus.FAILURE, this.dataProvider.getPrimaryTokens(), this.dataProvider.getSecondaryTokens(), this.dataProvider.getAuthToken(), configHolder.getRequestType());
        }
    }

    /**
     * Reads the stored configuration string from preferences and reloads it into a new
     * RemoteConfig. A missing or empty string, a collected context, or any exception leaves the
     * defaults in place, and an exception is logged by message only.
     */
    public final void loadConfiguration() {

        logger.log('i',"Creating user configuration from storage");
        try {
            Context context = contextRef.get();
            if (context != null) {
                String preferenceStorage = new PreferenceReader(context).getString("clarisite_configuration", null);
                if (!TextUtils.isEmpty(preferenceStorage)) {
                    RemoteConfig remoteConfig = new RemoteConfig();
                    remoteConfig.reloadConfig(preferenceStorage, 1);
                } else {
                    logger.log('w',"No Configuration on preference storage, using default.");
                }
            } else {
                logger.log('w',"context is null, using default config.");
            }
        } catch (Exception e) {
            logger.log('e',"Exception %s when building configuration, using default config", e.getMessage());
        }
    }
}
