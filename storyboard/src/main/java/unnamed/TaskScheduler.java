/*
 * Schedules runnables as tasks tagged by TaskType, the key cancelTask uses to stop them;
 * ProcessMetricsCollector, for example, cancels ProfileCpu and ProfileMemory before scheduling
 * them again. Scheduling methods declare SchedulerException, which ProcessMetricsCollector catches
 * and logs.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface TaskScheduler {
    void scheduleWithPayload(Runnable runnable, PayloadKind payLoadKind, long delayMS, TimeUnit timeUnit) throws SchedulerException;
    void scheduleWithFlags(Runnable runnable, TaskType taskType, boolean requiresWake, long delay, boolean isAbsoluteTime, TimeUnit timeUnit, long defaultTimeUnit) throws SchedulerException;
    void scheduleOnce(Runnable runnable, TaskType taskType, boolean requiresWake, long desiredTime) throws SchedulerException;
    void scheduleRepeating(Runnable runnable, TaskType taskType, long startTime, long interval) throws SchedulerException;

    void scheduleWithTimeUnit(Runnable runnable, TaskType taskType, boolean isRecurring, boolean requiresWake, long delay, boolean isAbsoluteTime, TimeUnit timeUnit, long defaultTimeUnit) throws SchedulerException;
    void cancelTask(TaskType taskType);
    void execute(Runnable runnable, TaskType taskType);
    void postEvents(long timeout, TaskType ... taskTypes);
    Future submit(Callable callable, TaskType taskType) throws SchedulerException;

    /**
     * Each type carries two flags: Service, LoadConfig and LooperTimer set both wakeable and
     * persistent, Custom and FlushEvents only wakeable, and the rest neither.
     */
    enum TaskType{
        Service(true, true),
        Event(false),
        Activity(false),
        StartScreen(false),
        Fragment(false),
        Popup(false),
        Custom(true),
        ProfileCpu(false),
        ProfileMemory(false),
        FlushEvents(true),
        LoadConfig(true, true),
        LooperTimer(true, true);

        public boolean wakeable;
        public boolean persistent;

        /**
         * Builds a new array of all twelve constants in declaration order on each call.
         */
        public static TaskType[] listAll() {
            return new TaskType[]{Service, Event, Activity, StartScreen, Fragment, Popup, Custom, ProfileCpu, ProfileMemory, FlushEvents, LoadConfig, LooperTimer};
        }

        /**
         * The single-flag constructor leaves persistent false.
         */
        TaskType(boolean wakeable) {
            this.wakeable=wakeable;
            this.persistent=false;
        }

        TaskType(boolean wakeable, boolean persistent) {
            this.wakeable=wakeable;
            this.persistent=persistent;
        }
    }

    enum PayloadKind{
        Payload(20);

        public int maxSize;

        PayloadKind(int size) {
            this.maxSize = size;
        }
    }
}
