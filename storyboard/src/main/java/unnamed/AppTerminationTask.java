/*
 * Sends buffered analytics events while the app is terminating. start() hands the task to the
 * TaskScheduler, and run() then checks connectivity. Depending on remote config, run() sends every
 * event or only the last one through the BatchUploader, and writes the remainder to storage when
 * disk backup is on. The events list is shared and changed in place. The event store is created on
 * first use and then reused.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppTerminationTask implements LightModeHandler, Runnable{

    public static final Logger LOG = LoggerFactory.getLogger(AppTerminationTask.class);
    public final TaskScheduler scheduler;
    public final RemoteConfig2 config;
    public final BatchUploader sender;
    public final List<AnalyticsEvent> events;
    public boolean connectionRequired;
    public final Context context;
    public KeyValueStore eventCounter;

    public AppTerminationTask(TaskScheduler scheduler, RemoteConfig2 config, BatchUploader sender, List<AnalyticsEvent> events, boolean connectionRequired, Context context) {
        this.scheduler = scheduler;
        this.config = config;
        this.sender = sender;
        this.events = events;
        this.connectionRequired = connectionRequired;
        this.context = context;
    }

    @Override
    public boolean start() {
        try {
            scheduler.scheduleWithFlags(this, TaskScheduler.TaskType.Custom, true, 0L, true, TimeUnit.MILLISECONDS, 3L);
            return true;
        } catch (SchedulerException throwable) {
            // When scheduling fails the termination flow never runs, so ShutdownHelper.cleanUp is
            // called here and false reports the failure to the caller.
            LOG.logException('e',"Could not schedule application termination flow due to exception", throwable);
            ShutdownHelper.cleanUp(this.context);
            return false;
        }
    }

    /**
     * Removes the final element from the shared events list, so afterwards events holds only the
     * earlier ones. The list must not be empty, since the index would then be -1.
     */
    public final List<AnalyticsEvent> takeLastEvent(){
        AnalyticsEvent lastEvent = events.remove(events.size() - 1);
        List<AnalyticsEvent> lastEventList = new ArrayList<>();
        lastEventList.add(lastEvent);
        return lastEventList;
    }

    /**
     * Returns true when sending should be skipped. An Unknown state, which comes from missing
     * permissions, counts as connected.
     */
    public final boolean isConnectionUnavailable() {
        ConnectivityUtils.ConnectionState state;
        state = ConnectivityUtils.getConnectionState(context);
        if (ConnectivityUtils.ConnectionState.Unknown.equals(state)) {
            LOG.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
            return false;
        } else if (connectionRequired && !state.equals(ConnectivityUtils.ConnectionState.NotConnected)){
            return false;
        } else{
            return true;
        }
    }

    @Override
    public void run() {
        // With no connection nothing is sent. The storage write happens inside the log argument,
        // so the diskBackup flag (default true) alone decides whether storage is touched.
        if(isConnectionUnavailable()) {
            LOG.log('w', "connection is unavailable, can't send events... ");
            if ((boolean) config.get("diskBackup", true)) {
                LOG.log('d', "saving events to disk (including crash event");
                LOG.log('i', "%d events were written to the database as part of the app termination flow", this.countEvents(events));
            }
            return;
        }
        // reportAllEventsOnCrash defaults to false, so by default only the last event, treated as
        // the crash event, is sent and the others are kept for storage.
        if((boolean) config.getSection("crashRecording").get("reportAllEventsOnCrash", false)){
            LOG.log('d', "sending all events before terminating application");
            sender.batch(0).send(events);
        } else {
            LOG.log('d', "sending crash event only...");
            sender.batch(0).send(takeLastEvent());
            // This check runs after takeLastEvent, so size counts only the events left behind.
            if(events.size() > 0 && (boolean) config.get("diskBackup", true)) {
                LOG.log('d', "saving remaining of the events to disk");
                LOG.log('i', "%d events were written to the database as part of the app termination flow", this.countEvents(events));
            }
        }
    }

    /**
     * Returns whatever count the store's insertEvents reports for the given collection.
     */
    public final int countEvents(Collection<AnalyticsEvent> collection){
        if(eventCounter == null) {
            eventCounter = new EventStorageProvider(context).createStorage();
        }
        return eventCounter.insertEvents(collection);
    }
}
