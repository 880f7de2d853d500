/*
 * Reports one of exactly two kinds, foreground or background, for the event queue.
 */
package unnamed;

/**
 * Whether the app is in the foreground or the background, as the event queue needs it.
 */
public interface AppState {
    Kind getKind();

    enum Kind {
        Foreground, Background
    }
}
