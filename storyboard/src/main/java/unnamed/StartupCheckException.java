/*
 * Carries the numeric reason a startup check failed alongside the message; the code is fixed at
 * construction and is read through the public field or getCode.
 */
package unnamed;

/**
 * A startup check refused to start the agent; the code tells which rule failed (0 SDK too old,
 * 1 SDK too new, 3 bad settings, 4 remote process, 5 missing permission, 6/7/9 local
 * configuration, 8 opted out or not monitored).
 */
public class StartupCheckException extends FlushException {
    public final int code;

    public StartupCheckException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
