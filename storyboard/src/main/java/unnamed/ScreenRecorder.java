/*
 * Records how long each user-named screen stays current. screenStarted opens a visit and stamps
 * its start, and screenEnded closes it into a Visit, appends it to the list and passes it on once
 * a queue is attached. Only one screen is open at a time, and both methods share currentScreen and
 * startTime under the instance lock.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the visits of user-named screens in a session: each screen's name, start and end.
 */
public class ScreenRecorder {
    public final List<Visit> visits = new ArrayList<>();
    /** Told of each visit that ends; null until the agent attaches its queue. */
    public volatile SessionEventQueue queue;
    public String currentScreen;
    public long startTime;

    /** A screen that became current; a screen still open is ended first. */
    public synchronized void screenStarted(String screenName) {
        // Closing the open screen here keeps its visit from being lost when no explicit end
        // arrives before the next screen starts.
        if (currentScreen != null) {
            screenEnded(currentScreen);
        }
        currentScreen = screenName;
        startTime = System.currentTimeMillis();
    }

    /** Ends the current screen if it has this name; other names and null are ignored. */
    public synchronized void screenEnded(String screenName) {
        // A late end for a screen that was already replaced does not match currentScreen, so it
        // records nothing.
        if (screenName != null && screenName.equals(currentScreen)) {
            Visit visit = new Visit(currentScreen, startTime, System.currentTimeMillis());
            visits.add(visit);
            currentScreen = null;
            if (queue != null) {
                queue.onVisit(visit);
            }
        }
    }

    public void attach(SessionEventQueue queue) {
        this.queue = queue;
    }

    /**
     * Returns a copy taken under the lock, so callers can walk the visits while recording goes on.
     */
    public synchronized List<Visit> getVisits() {
        return new ArrayList<>(visits);
    }

    /** One visit of a screen. */
    public static class Visit {
        public final String screenName;
        public final long start;
        public final long end;

        public Visit(String screenName, long start, long end) {
            this.screenName = screenName;
            this.start = start;
            this.end = end;
        }
    }
}
