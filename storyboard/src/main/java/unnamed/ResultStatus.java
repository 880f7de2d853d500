/*
 * A mutable result record whose only final field is success. The other public fields start as
 * false, 0 or null and are set directly by whoever fills in the result; the getters just expose
 * them.
 */
package unnamed;

/**
 * The outcome of a work request: success, whether it was cancelled for a security breach, how many
 * events were completed, the time (ms) and bytes it took, and any custom data or error text.
 */
public class ResultStatus {
    /** A plain failure; shared, so it must not be changed. */
    public static final ResultStatus FAILURE = new ResultStatus(false);

    public final boolean success;
    public boolean cancelled;
    public int completedEvents;
    public int duration;
    public int size;
    public String customData;
    public String errorMessage;

    public ResultStatus(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The cancelled field is the only thing this reports on; nothing here sets it.
     */
    public boolean isSecurityBreach() {
        return cancelled;
    }

    public int getCompletedEvents() {
        return completedEvents;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public String getCustomData() {
        return customData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
