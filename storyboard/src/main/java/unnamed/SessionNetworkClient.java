/*
 * Extends Clock2 with the session's SessionWriter, held in a final field that is set once at
 * construction.
 */
package unnamed;

/**
 * The session's UI-thread runner (service 9): while a crash is handled (enter/exit), work runs on
 * the caller's thread; the session's writer goes with it.
 */
public class SessionNetworkClient extends Clock2 {
    public final SessionWriter writer;

    public SessionNetworkClient(SessionWriter writer) {
        this.writer = writer;
    }
}
