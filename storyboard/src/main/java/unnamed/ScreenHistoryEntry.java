/*
 * A name fixed at construction, paired with a timestamp that setTimestamp can move; no unit is
 * fixed here.
 */
package unnamed;

/**
 * A screen in the history and when it was last current.
 */
public class ScreenHistoryEntry {
    public final String screenName;
    public long timestamp;

    public ScreenHistoryEntry(String screenName, long timestamp) {
        this.screenName = screenName;
        this.timestamp = timestamp;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
