/*
 * Enriches each non-debug event with process metrics as a JSON timer payload: memory figures, CPU
 * samples and time, battery level, and for some event types focus, render and dwell timings.
 * Memory is read by a repeating scheduler task that swaps a fresh MemoryState into an
 * AtomicReference, which process reads without locking; CPU samples are gathered by another
 * repeating task into metricsSource. onConfig sets the enable flags from remote config and then
 * calls scheduleProfiling, which cancels and restarts both tasks, so flag changes take effect from
 * that call.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ProcessMetricsCollector extends EventProcessor2 implements ActivityLifecycleListener {
    public static final  Logger LOG = LoggerFactory.getLogger(ProcessMetricsCollector.class);


    public static final Locale LOCALE = Locale.US;

    public final static String TAG = ProcessMetricsCollector.class.getSimpleName();

    public final CpuSampleSource metricsSource;
    public final BatteryMonitor batteryMonitor;
    public final Context context;
    public final ActivityManager activityManager;
    /**
     * Holds -1 for every value at start and after each reschedule, so events handled before the
     * next memory sample carry -1 readings.
     */
    public final AtomicReference<MemoryState> state;
    /**
     * Boxed flags that stay true until onConfig replaces them.
     */
    public Boolean cpuEnabled;
    public Boolean memoryEnabled;
    public Boolean batteryEnabled;
    public final ConfigSource configSource;
    public final TaskScheduler scheduler;


    public ProcessMetricsCollector(final ServiceLocator serviceLocator, final CpuSampleSource metricsSource) {
        super(serviceLocator);
        cpuEnabled = Boolean.TRUE;
        memoryEnabled = Boolean.TRUE;
        batteryEnabled = Boolean.TRUE;
        state = new AtomicReference<>(new MemoryState(-1, -1, -1));
        this.metricsSource = metricsSource;
        // Dependencies come from the service locator by numeric id and are cast to their expected
        // types; the activity manager is then obtained from the located context.
        this.batteryMonitor = (BatteryMonitor) serviceLocator.getService(23);
        this.context = (Context) serviceLocator.getService(6);
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.configSource = (ConfigSource) serviceLocator.getService(12);
        this.scheduler = (TaskScheduler) serviceLocator.getService(10);
    }

    @Override
    public ProcessResult process(final InputEventType.EventType type, final UserActionEvent event, final AnimationSegmentTracker animationSegmentTracker) {
        // Debug events get no metrics but still count as processed.
        if(InputEventType.EventType.Debug == type) {
            return ProcessResult.Processed;
        }
        // Read once, so totalBytes, used and freeBytes come from the same sample.
        final MemoryState tmp = state.get();
        // MemoryJson takes total, used, free, unlike MemoryState's constructor order, so each
        // field is picked by name rather than position.
        final MemoryJson memoryJson = new MemoryJson(tmp.totalBytes, tmp.used, tmp.freeBytes);
        if(cpuEnabled) {
            memoryJson.addCpu(metricsSource.getCpuSamples());
            // The event duration is added as cpuTime only when positive.
            if(event.getDurationMs() > 0) {
                final long cpuTime = event.getDurationMs();
                JsonUtils.putValue(memoryJson.json, "cpuTime", cpuTime);
            }
        }
        if(batteryEnabled) {
            final Float level = batteryMonitor.getBatteryLevel();
            JsonUtils.putValue(memoryJson.json, "batteryLevel", level);
        }

        switch (type) {
            case View:
                final GestureType typeValue = event.getActionTypeValue();
                // Only SetText view events get focusTime, taken from the event timestamp.
                if (typeValue == GestureType.SetText) {
                    final Long focusTime = event.getTimestamp();
                    JsonUtils.putValue(memoryJson.json, "focusTime", focusTime);
                }
                break;
            case PageUnload:
                final TimingEntry unloadInfo = event.getUnloadInfo();
                // Render and dwell durations are each written only when positive; the unload
                // extras are added whether or not timing info exists.
                if (unloadInfo != null) {
                    long renderTime = unloadInfo.getRender().getDuration();
                    if (renderTime > 0) {
                        JsonUtils.putValue(memoryJson.json, "renderTime", renderTime);
                    }
                    long dwellTime = unloadInfo.getDwell().getDuration();
                    if (dwellTime > 0) {
                        JsonUtils.putValue(memoryJson.json, "dwellTime", dwellTime);
                    }
                }
                final Map<String, String> unloadExtras = event.getUnloadExtras();
                memoryJson.addEntries("fragmentsMetrics", unloadExtras);
                break;
            default:
                break;
        }
        // The JSON is attached to the event itself; every non-debug path returns Processed.
        event.setTimer(memoryJson);
        return ProcessResult.Processed;
    }

    @Override
    public Collection getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void onConfig(final RemoteConfig2 configMap) {
        final RemoteConfig2 monitorMetrics = configMap.getSection("monitorMetrics");
        // Each flag defaults to true when the section lacks it; CPU additionally requires the
        // cpuProfiling feature to be enabled in configSource.
        cpuEnabled = (Boolean) monitorMetrics.get("cpu", Boolean.TRUE);
        cpuEnabled = cpuEnabled && this.configSource.isEnabled(Feature2.cpuProfiling);
        memoryEnabled = (Boolean) monitorMetrics.get("memory", Boolean.TRUE);
        batteryEnabled = (Boolean) monitorMetrics.get("battery", Boolean.TRUE);
        scheduleProfiling();
    }

    public final long getTotalMemory() {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public final int getTotalPssBytes() {
        final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        if (LOG.isDebugEnabled()) {
            LOG.log('d', "Process Metrics for application %s is %s", context.getPackageName(), String.format(LOCALE, "[dalvikPss : %d; dalvikPrivateDirty : %d; dalvikSharedDirty : %d; nativePss : %d nativePrivateDirty : %d; nativeSharedDirty : %d; nativePrivateDirty : %d; nativeSharedDirty : %d ]",
                    memoryInfo.dalvikPss,
                    memoryInfo.dalvikPrivateDirty,
                    memoryInfo.dalvikSharedDirty,
                    memoryInfo.nativePss,
                    memoryInfo.nativePrivateDirty,
                    memoryInfo.nativeSharedDirty,
                    memoryInfo.nativePrivateDirty,
                    memoryInfo.nativeSharedDirty));
        }
        // getTotalPss reports kilobytes, so multiplying by 1024 gives bytes: 51200 KB becomes
        // 52428800.
        return memoryInfo.getTotalPss() * 1024;
    }

    public final void scheduleProfiling() {
        // Cancelling both tasks first keeps repeated config updates from stacking duplicate
        // schedules, and resetting the state discards readings taken under the old settings.
        scheduler.cancelTask(TaskScheduler.TaskType.ProfileCpu);
        scheduler.cancelTask(TaskScheduler.TaskType.ProfileMemory);
        state.set(new MemoryState(-1, -1, -1));
        // CPU sampling also needs metricsSource to report support; it repeats with start 0 and
        // interval 250 in the scheduler's units.
        if (cpuEnabled && metricsSource.isCpuSupported()) {
            try {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        metricsSource.collectCpuSamples();
                    }
                };
                scheduler.scheduleRepeating(runnable, TaskScheduler.TaskType.ProfileCpu, 0, 250l);
            } catch (SchedulerException e) {
                LOG.logException('e', "Could not schedule cpu profiling task due to exception", e);
            }
        }
        // Memory sampling starts at 5 and repeats every 3000 in the scheduler's units; each run
        // builds a new MemoryState.
        if (memoryEnabled && activityManager != null) {
            try {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Argument order is total, free, used: total device memory, free native
                        // heap, and process PSS in bytes.
                        final MemoryState memoryState = new MemoryState(getTotalMemory(), Debug.getNativeHeapFreeSize(), getTotalPssBytes());
                        state.set(memoryState);
                        LOG.log('d', "calc state=%s", memoryState);
                    }
                };
                scheduler.scheduleRepeating(runnable, TaskScheduler.TaskType.ProfileMemory, 5L, 3000l);
            } catch (SchedulerException e) {
                LOG.logException('e', "Could not schedule memory profiling task due to exception", e);
            }
        }
    }

    /**
     * Immutable, so a reference obtained from state stays consistent while it is read.
     */
    public static class MemoryState {
        public final long totalBytes;
        public final long freeBytes;
        public final int used;

        public MemoryState(final long totalBytes, final long free, final int used) {
            this.totalBytes = totalBytes;
            this.freeBytes = free;
            this.used = used;
        }

        @Override
        public String toString() {
            return "MemoryState{" +
                    "level=" + totalBytes +
                    ", free=" + freeBytes +
                    ", used=" + used +
                    '}';
        }
    }


    @Override
    public String toString() {
        return TAG;
    }

}
