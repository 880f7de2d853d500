/*
 * Follows which screen the user is on by combining explicitly named screens, activity lifecycle
 * callbacks and remote configuration. startScreenDelayed schedules trackScreen on the
 * TaskScheduler. trackScreen records the outgoing name in screenHistory, tells the ScreenRecorder
 * that one screen ended and the next started, then sends a StartScreenName event through the
 * EventRouter. getPreviousScreen searches that history backwards for the newest entry older than
 * renderTimeDelayMs and trims the history to it. Exclusion lists from startup config and from
 * onConfig decide which activities, fragments and screens are ignored.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

public class ScreenTracker implements ConfigChangeListener, ActivityLifecycleListener {

    public static final Logger LOG = LoggerFactory.getLogger(ScreenTracker.class);
    public final EventRouter dispatcher;
    /**
     * The current named screen, set by trackScreen and set to null by endScreen or
     * onActivityLoaded.
     */
    public String screenName;
    /**
     * Only read by startScreenDelayed's 200 ms duplicate filter.
     */
    public long screenStartTime;
    /**
     * How old a history entry must be to count as the previous screen. It defaults to 750 and
     * onConfig replaces it with the configured value plus 50.
     */
    public long renderTimeDelayMs = 750L;
    public final ActivityContext activityContext;
    public final TaskScheduler taskScheduler;
    public final boolean enabled;
    public List<ScreenHistoryEntry> screenHistory;
    public final ScreenRecorder screenRecorder;
    public final boolean discardAllNativeScreens;
    public final boolean useMultipleFragmentsForExclusion;
    /**
     * onConfig replaces this whole set when the config lists any screens; the two sets are never
     * merged.
     */
    public Collection<String> excludedScreens;

    public ScreenTracker(
            EventRouter dispatcher,
            ActivityContext activityContext,
            TaskScheduler taskScheduler,
            boolean enabled,
            ConfigMap config,
            ScreenRecorder screenRecorder
    ) {
        this.dispatcher = dispatcher;
        this.activityContext = activityContext;
        this.taskScheduler = taskScheduler;
        this.screenRecorder = screenRecorder;
        // The synchronized wrapper covers single calls only. pushScreenHistory's read-then-update
        // and getPreviousScreen's walk and replacement hold the tracker's lock instead.
        this.screenHistory = Collections.synchronizedList(new ArrayList<ScreenHistoryEntry>());
        this.enabled = enabled;
        // The startup exclusion list, where a null value is treated as empty. Copying it into a
        // HashSet makes later contains checks fast.
        Collection<String> list = (Collection<String>) config.getMetadataOrDefault("screensToExclude", Collections.emptyList());
        this.excludedScreens = new HashSet<>(list == null ? Collections.emptySet() : list);
        this.discardAllNativeScreens = (Boolean) config.getMetadataOrDefault("discardAllNativeScreens", Boolean.FALSE);
        this.useMultipleFragmentsForExclusion = (Boolean) config.getMetadataOrDefault("useMultipleFragmentsForExclusion", Boolean.FALSE);
    }

    public void startScreenDelayed(final String screenName, int screenRenderDelayMillis) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        }

        // Repeat requests for the current screen within 200 ms of its start are dropped. For
        // example, after a start at t=1000, a repeat at t=1150 is ignored and one at t=1250 is
        // scheduled. The filter applies only when enabled is true.
        if (isEnabled() && screenName.equals(this.screenName) && System.currentTimeMillis() - this.screenStartTime < 200) {
            return;
        }

        // The delay is validated after the duplicate check, so a duplicate request with a negative
        // delay returns quietly instead of throwing.
        if (screenRenderDelayMillis < 0) {
            throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
        }

        try {
            // trackScreen runs later, after the delay. If scheduling throws, the failure is logged
            // and this screen is never tracked.
            taskScheduler.scheduleWithTimeUnit(() -> trackScreen(screenName),
                    TaskScheduler.TaskType.StartScreen, false, true, screenRenderDelayMillis, false, TimeUnit.MILLISECONDS, -1L);
        } catch (Exception e) {
            LOG.logException('e', "Could not schedule task %s due to exception", e, TaskScheduler.TaskType.StartScreen);
        }
    }

    /**
     * The comparison is strict: with a 750 ms delay an entry exactly 750 ms old does not qualify,
     * and one 751 ms old does.
     */
    public final boolean isOverRenderDelay(long currentTimestamp, long timestamp) {
        return currentTimestamp - timestamp > this.renderTimeDelayMs;
    }

    public boolean isExcludedScreen(ScreenNamesState namesState) {
        // discardAllNativeScreens excludes every state. Otherwise a match on the screen, fragment
        // or activity name excludes it.
        return discardAllNativeScreens || namesState.matchesAny(excludedScreens, useMultipleFragmentsForExclusion);
    }

    @Override
    public Collection<String> getConfigTypes() {
        return RemoteConfig2.DEFAULT_KEYS;
    }

    @Override
    public void onConfig(RemoteConfig2 configMap) {
        // The default of 700 plus 50 gives 750, the field's initial value; a configured 1000 gives
        // 1050.
        this.renderTimeDelayMs = configMap.getLong("screenRenderTimeDelayMs", 700L) + 50L;
        HashSet<String> screensToExclude = new HashSet<>(configMap.getCollection("screensToExclude", Collections.emptySet()));
        // An empty configured list leaves the current exclusions in place instead of clearing
        // them.
        if (!screensToExclude.isEmpty()) {
            if (!this.excludedScreens.isEmpty()) {
                LOG.log('w', "Excluded screens %s from configuration are overriding excluded screens from startup settings %s",
                        screensToExclude, this.excludedScreens);
            }
            this.excludedScreens = screensToExclude;
        }
    }

    @Override
    public void onActivityCreated(Object source, Activity activity, String activityName) {
        /* not used */
    }

    public void endScreen() {
        LOG.log('d', "Setting user configured screen %s to null as user called endScreen api explicitly", screenName);
        // The recorder hears about the end before the name is cleared. If no screen is set,
        // screenEnded receives null.
        this.screenRecorder.screenEnded(screenName);
        this.screenName = null;
    }

    @Override
    public void onActivityLoaded(Object source, Activity activity, String activityName) {
        // This only acts when enabled is false and tracking is not paused; with enabled true the
        // callback changes nothing.
        if (!isEnabled() && !this.activityContext.isScreenTrackingPaused()) {
            // Loading an activity that is not excluded clears the named screen. An excluded
            // activity leaves the name in place and only logs.
            if (!isExcluded(activityName)) {
                this.screenName = null;
            } else if (this.screenName != null) {
                LOG.log('d', "Received activity load event for screen %s, avoid resetting user configured screen %s as activity discarded by exclusion configuration",
                        activityName, this.screenName);
            }
        }
    }

    public synchronized void pushScreenHistory(String currentScreen) {
        if (!TextUtils.isEmpty(currentScreen)) {
            // Pushing the same name twice in a row refreshes the last entry's timestamp instead of
            // adding a duplicate. For example, pushes of A, A, B leave entries A and B, with A
            // holding the second push's time. Null or empty names are skipped.
            if (currentScreen.equals(getLastHistoryScreen())) {
                this.screenHistory.get(this.screenHistory.size() - 1).setTimestamp(System.currentTimeMillis());
            } else {
                this.screenHistory.add(new ScreenHistoryEntry(currentScreen, System.currentTimeMillis()));
            }
        }
    }

    @Override
    public void onActivityPaused(Object source, Activity activity, String activityName) {
        /* not used */
    }

    @Override
    public void onActivityStopped(Object source, Activity activity, String activityName) {
        /* not used */
    }

    public ScreenNamesState getScreenNamesState() {
        // Snapshot of the named screen, the current fragments and the activity, used by
        // isExcludedScreen-style matching.
        return new ScreenNamesState(this.getScreenName(), this.activityContext.getCurrentFragments(), this.activityContext.getActivityName());
    }

    public final void trackScreen(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('s', "Empty screen name is not permitted");
            return;
        }
        // screen name can be anything but adding boundary for its length.
        int length;
        // Names longer than 250 characters are cut, so a 300-character name keeps characters 0 to
        // 249.
        if (screenName.length() > (length = 250)) {
            screenName = screenName.substring(0, length);
        }

        // History and the recorder get the outgoing screen before screenName is overwritten. On
        // the first call they get null, which pushScreenHistory ignores.
        pushScreenHistory(this.screenName);

        screenRecorder.screenEnded(this.screenName);

        this.screenName = screenName;
        this.screenStartTime = System.currentTimeMillis();

        screenRecorder.screenStarted(screenName);

        // The event is sent only after screenName and screenStartTime hold the new screen.
        sendScreenStartEvent();
    }

    public final String getLastHistoryScreen() {
        // Returns null when the history is empty.
        if (!this.screenHistory.isEmpty()) {
            ScreenHistoryEntry screenHistoryEntry = this.screenHistory.get(this.screenHistory.size() - 1);
            return screenHistoryEntry.getScreenName();
        }
        return null;
    }

    public final boolean isExcluded(String activityName) {
        // Checks only the activity name, unlike isExcludedScreen, which also checks the screen and
        // fragment names.
        return discardAllNativeScreens || excludedScreens.contains(activityName);
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * Walks from newest to oldest and returns the first entry older than renderTimeDelayMs, so
     * entries newer than that are skipped. For example, at t=10000 with entries A@8000 and B@9500
     * and a 750 ms delay, B is 500 ms old and skipped, A is 2000 ms old and returned, and the
     * history becomes A, B. If no entry is old enough, it returns null and leaves the history
     * unchanged.
     */
    public synchronized String getPreviousScreen() {
        long currentTimestamp = System.currentTimeMillis();
        List<ScreenHistoryEntry> filteredHistory = Collections.synchronizedList(new ArrayList<>());
        ListIterator<ScreenHistoryEntry> listIterator = screenHistory.listIterator(screenHistory.size());
        while (listIterator.hasPrevious()) {
            ScreenHistoryEntry historyEntity = listIterator.previous();
            // Inserting at index 0 puts filteredHistory back in chronological order.
            filteredHistory.add(0, historyEntity);
            if (isOverRenderDelay(currentTimestamp, historyEntity.getTimestamp())) {
                // filteredHistory contains the elements iterated in reverse,
                // from the entry found for the previous screen to the end.
                screenHistory = filteredHistory;
                LOG.log('d', "retrieving prevScreen %s", historyEntity.getScreenName());
                return historyEntity.getScreenName();
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final void sendScreenStartEvent() {
        View view;
        Class activityClass;

        // With no current activity, both the view and the activity class are sent as null.
        Activity currentActivity = this.activityContext.getCurrentActivity();
        if (null != currentActivity) {
            view = ViewUtils.getRootView(currentActivity.getWindow());
            activityClass = currentActivity.getClass();
        } else {
            activityClass = null;
            view = null;
        }

        EventData ed = new EventData("View");
        ed.view = view;
        ed.activityClass = activityClass;
        dispatcher.onEvent(EventRouter.EventType.StartScreenName, ed);
    }

    /**
     * Value snapshot of the screen, fragment and activity names, compared by content in equals and
     * hashCode.
     */
    public static final class ScreenNamesState {

        public final String screenName;
        public List<String> fragmentNames;
        public final String activityName;

        public ScreenNamesState(String screenName, List<FragmentInfo> currentFragments, String activityName) {
            this.screenName = screenName;
            // fragmentNames stays null when the fragment list is null or empty, and a null
            // FragmentInfo maps to a null name.
            if (!CollectionUtils.isEmpty(currentFragments)) {
                fragmentNames = CollectionUtils.map(currentFragments, fragmentInfo -> {
                    if (fragmentInfo == null) {
                        return null;
                    }
                    return fragmentInfo.getName();
                });
            }
            this.activityName = activityName;
        }

        public boolean matchesAny(Collection<String> namesToCheck, boolean checkFragment) {
            // An empty or null set of names matches nothing.
            if (CollectionUtils.isEmpty(namesToCheck)) {
                return false;
            }
            return namesToCheck.contains(this.screenName) ||
                    this.matchesFragment(namesToCheck, checkFragment) ||
                    namesToCheck.contains(this.activityName);
        }

        public final boolean matchesFragment(Collection<String> namesToCheck, boolean checkFragment) {
            // With checkFragment, any current fragment name can match. Otherwise only the single
            // name that ByteUtils.lastOrNull picks from the list is compared.
            if (checkFragment) {
                return CollectionUtils.containsAny(namesToCheck, fragmentNames);
            } else {
                return namesToCheck.contains(ByteUtils.lastOrNull(fragmentNames));
            }
        }

        /**
         * Returns the first non-empty name in this order: screen name, then a fragment name, then
         * the activity name; otherwise null.
         */
        public String getIdentifier() {
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            }
            if (!CollectionUtils.isEmpty(fragmentNames)) {
                return ByteUtils.lastOrNull(fragmentNames);
            }
            if (!TextUtils.isEmpty(activityName)) {
                return activityName;
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // The exact class comparison keeps equals symmetric for this final class.
            if (obj == null || ScreenNamesState.class != obj.getClass()) {
                return false;
            }

            final ScreenNamesState other = (ScreenNamesState) obj;
            return MapFormatter.areEqual(this.screenName, other.screenName) &&
                    CollectionUtils.listsEqual(this.fragmentNames, other.fragmentNames) &&
                    MapFormatter.areEqual(this.activityName, other.activityName);
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination over the three fields that equals compares,
            // with each null field adding 0.
            int result = 1;
            result = 31 * result + (screenName == null ? 0 : screenName.hashCode());
            result = 31 * result + (fragmentNames == null ? 0 : CollectionUtils.hashOf(fragmentNames));
            result = 31 * result + (activityName == null ? 0 : activityName.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "ScreenNamesState{" +
                    "screenName='" + screenName + '\'' +
                    ", fragmentName='" + CollectionUtils.toDisplayString(fragmentNames) + '\'' +
                    ", activityName='" + activityName + '\'' +
                    '}';
        }
    }
}
