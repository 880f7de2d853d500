/*
 * Wraps a single-thread ScheduledThreadPoolExecutor and keeps a list of pending Task wrappers
 * beside it, guarded by this object's lock. add schedules a Task and then lists it; a one-shot
 * task drops itself from the list when it starts, while a recurring task stays listed until take
 * pulls it by type. cancelTask, postEvents and onBackground all go through take, so they only
 * reach tasks that are still listed. Once onQueueDepleted shuts the executor down, every new
 * schedule fails with SchedulerException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The agent's task scheduler (service 10): one background thread runs the tasks in time order.
 * Tasks are kept by type so they can be cancelled or run at once. In the background and when the
 * agent stops, pending tasks of types that are not wakeable (and not scheduled as requiring wake)
 * are dropped; the thread ends once the flush queue is depleted after a stop.
 */
public class SchedulerListener implements TaskScheduler, EventListener, ActivityEventCallback {
    public static final Logger LOG = LoggerFactory.getLogger(SchedulerListener.class);

    public final ScheduledThreadPoolExecutor executor;
    /**
     * Holds one-shot tasks that have not started and recurring tasks that have not been taken;
     * every access holds this object's lock.
     */
    public final List<Task> tasks = new ArrayList<>();

    public SchedulerListener() {
        // A daemon thread, so pending tasks never keep the process alive.
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, "agent-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        // With this policy a cancelled future leaves the executor's queue at once instead of
        // staying there until its delay runs out.
        executor.setRemoveOnCancelPolicy(true);
    }

    /** A scheduled runnable with its type. */
    public final class Task implements Runnable {
        public final Runnable runnable;
        public final TaskType type;
        public final boolean requiresWake;
        public final boolean recurring;
        /**
         * Set only on payload tasks; scheduleWithPayload counts the listed tasks by this field.
         */
        public PayloadKind payload;
        /**
         * add sets this before it lists the task, so every listed Task has a future.
         */
        public Future future;

        Task(Runnable runnable, TaskType type, boolean requiresWake, boolean recurring) {
            this.runnable = runnable;
            this.type = type;
            this.requiresWake = requiresWake;
            this.recurring = recurring;
        }

        @Override
        public void run() {
            // A one-shot task leaves the list as it starts, so cancelTask no longer reaches it and
            // it stops counting toward its payload limit.
            if (!recurring) {
                forget(this);
            }
            // Catching here matters for recurring tasks: scheduleWithFixedDelay suppresses all
            // later runs of a task that throws. An Error still propagates.
            try {
                runnable.run();
            } catch (RuntimeException e) {
                LOG.logException('e', "Task of type %s failed", e, type);
            }
        }
    }

    public final synchronized void forget(Task task) {
        tasks.remove(task);
    }

    /**
     * Negative delays are clamped to 0, so a time already past runs at once. A period above 0
     * selects fixed-delay repetition, measured from the end of one run to the start of the next.
     */
    public final Task add(Task task, long delay, long period, TimeUnit unit) throws SchedulerException {
        synchronized (this) {
            try {
                task.future = period > 0
                        ? executor.scheduleWithFixedDelay(task, Math.max(0, delay), period, unit)
                        : executor.schedule(task, Math.max(0, delay), unit);
            } catch (RejectedExecutionException e) {
                // The executor rejects new work after shutdown, which onQueueDepleted triggers.
                throw new SchedulerException("Scheduler is stopped, task of type " + task.type + " rejected", e);
            }
            // The check and the insert run under the same lock that Task.run takes through forget,
            // so a one-shot task that starts at once is removed only after it has been listed.
            if (!task.future.isDone()) {
                tasks.add(task);
            }
        }
        return task;
    }

    /** At most maxSize tasks of a payload kind wait at a time. */
    @Override
    public void scheduleWithPayload(Runnable runnable, PayloadKind payLoadKind, long delayMS, TimeUnit timeUnit) throws SchedulerException {
        // Payload tasks always require wake, so onBackground keeps them, and they never recur.
        Task task = new Task(runnable, TaskType.Custom, true, false);
        task.payload = payLoadKind;
        synchronized (this) {
            // Counting and adding happen under one lock, so two callers cannot both pass the limit
            // check. Example: with maxSize 2 and two listed tasks of the kind, the call throws;
            // once one of them starts and forgets itself, a new one is accepted.
            int pending = 0;
            for (Task t : tasks) {
                pending += t.payload == payLoadKind ? 1 : 0;
            }
            if (pending >= payLoadKind.maxSize) {
                throw new SchedulerException("Too many pending tasks of kind " + payLoadKind, null);
            }
            // add takes the same lock again, which Java's reentrant monitors allow.
            add(task, delayMS, 0, timeUnit);
        }
    }

    @Override
    public void scheduleWithFlags(Runnable runnable, TaskType taskType, boolean requiresWake, long delay, boolean isAbsoluteTime, TimeUnit timeUnit, long defaultTimeUnit) throws SchedulerException {
        // isRecurring is passed as false, so defaultTimeUnit has no effect on this path.
        scheduleWithTimeUnit(runnable, taskType, false, requiresWake, delay, isAbsoluteTime, timeUnit, defaultTimeUnit);
    }

    @Override
    public void scheduleOnce(Runnable runnable, TaskType taskType, boolean requiresWake, long desiredTime) throws SchedulerException {
        // desiredTime is used as a delay in milliseconds from now, not as a clock time.
        add(new Task(runnable, taskType, requiresWake, false), desiredTime, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void scheduleRepeating(Runnable runnable, TaskType taskType, long startTime, long interval) throws SchedulerException {
        // startTime is likewise a delay. Recurring tasks are never marked requiresWake, so
        // onBackground cancels those whose type is not wakeable.
        add(new Task(runnable, taskType, false, true), startTime, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * delay is in timeUnit; with isAbsoluteTime it is a wall-clock time (in timeUnit since the
     * epoch) and the task runs then. A recurring task repeats every defaultTimeUnit (in timeUnit).
     */
    @Override
    public void scheduleWithTimeUnit(Runnable runnable, TaskType taskType, boolean isRecurring, boolean requiresWake, long delay, boolean isAbsoluteTime, TimeUnit timeUnit, long defaultTimeUnit) throws SchedulerException {
        if (isAbsoluteTime) {
            // Example: with timeUnit SECONDS and a delay of now plus 30 s, the delay becomes 30; a
            // time already past goes negative and add clamps it to 0.
            delay = delay - timeUnit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
        // The period is applied only to recurring tasks, in the same unit as the delay.
        add(new Task(runnable, taskType, requiresWake, isRecurring), delay, isRecurring ? defaultTimeUnit : 0, timeUnit);
    }

    @Override
    public void cancelTask(TaskType taskType) {
        // take removes the tasks from the list first; cancel(false) does not interrupt a run
        // already in progress.
        for (Task task : take(taskType)) {
            task.future.cancel(false);
        }
    }

    @Override
    public void execute(Runnable runnable, TaskType taskType) {
        try {
            // A zero delay queues the task behind tasks already due. A failure is logged rather
            // than thrown, so callers of execute never see SchedulerException.
            scheduleOnce(runnable, taskType, false, 0L);
        } catch (SchedulerException e) {
            LOG.logException('w', "Task of type %s not run", e, taskType);
        }
    }

    /**
     * Runs the pending tasks of the given types at once and waits for them, at most timeout
     * seconds in all (a crashing app posts its last events this way).
     */
    @Override
    public void postEvents(long timeout, TaskType... taskTypes) {
        List<Task> pending = new ArrayList<>();
        for (TaskType type : taskTypes) {
            // take removes these tasks from the list, so they can no longer be cancelled by type.
            pending.addAll(take(type));
        }
        // All tasks share one deadline, and each wait gets whatever time is left. Example: with a
        // timeout of 2 and a first task that takes 1.5 s, the second task gets 0.5 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeout);
        for (Task task : pending) {
            // cancel returns false for a future that has already completed or been cancelled, and
            // such tasks are skipped. A recurring task that is cancelled here runs once and is not
            // rescheduled.
            if (task.future.cancel(false)) {
                // The plain runnable is wrapped rather than the Task, so forget is not called
                // again and the result can be waited on.
                FutureTask<Void> now = new FutureTask<>(task.runnable, null);
                try {
                    // The run queues on the same single thread, behind the task running now. A
                    // rejection after shutdown, a timeout or a failure in the task is only logged;
                    // a task that times out stays queued and may still run later.
                    executor.execute(now);
                    now.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                } catch (Exception e) {
                    LOG.logException('w', "Task of type %s not posted in time", e, task.type);
                }
            }
        }
    }

    @Override
    public Future submit(Callable callable, TaskType taskType) throws SchedulerException {
        try {
            // Submitted callables are not listed, so cancelTask and onBackground cannot reach
            // them; taskType appears only in the error.
            return executor.submit(callable);
        } catch (RejectedExecutionException e) {
            throw new SchedulerException("Scheduler is stopped, task of type " + taskType + " rejected", e);
        }
    }

    /**
     * Removes and returns all listed tasks of one type, in list order; callers act on the result
     * outside the lock.
     */
    public final synchronized List<Task> take(TaskType type) {
        List<Task> taken = new ArrayList<>();
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.type == type) {
                it.remove();
                taken.add(task);
            }
        }
        return taken;
    }

    /** Drops pending tasks that may not run while the app is in the background. */
    @Override
    public void onBackground() {
        // For each type that is not wakeable, tasks marked requiresWake go back on the list so
        // they stay cancellable by type; the rest are cancelled without interrupting a run in
        // progress.
        for (TaskType type : TaskType.listAll()) {
            if (!type.wakeable) {
                for (Task task : take(type)) {
                    if (task.requiresWake) {
                        synchronized (this) {
                            tasks.add(task);
                        }
                    } else {
                        task.future.cancel(false);
                    }
                }
            }
        }
    }

    @Override
    public void onForeground() {
    }

    /** The agent stops: the screen and profiling work ends as in the background. */
    @Override
    public void onStop() {
        // Only drops tasks; the executor keeps running.
        onBackground();
    }

    /** The flush queue is depleted after a stop: the thread ends once its running task is done. */
    @Override
    public void onQueueDepleted() {
        // By the executor's default policy, delayed one-shot tasks still run after shutdown while
        // periodic ones are cancelled; any later schedule or submit is rejected.
        executor.shutdown();
    }

    @Override
    public void onEvent(ServiceLocator serviceLocator) {
    }
}
