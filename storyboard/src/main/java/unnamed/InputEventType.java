/*
 * Declares only the trigger kinds, as a nested enum, so implementing this interface requires no
 * methods.
 */
package unnamed;

/**
 * Where the SDK's recorded input enters: the router that takes what the app did (touches, screens,
 * dialogs, tilts, payloads, crashes ...) implements this, and {@link EventType} says what an
 * event was triggered by when it goes through the processor chain.
 */
public interface InputEventType {

    /** What triggered an event; each processor acts on the triggers it knows and lets the rest pass. */
    enum EventType {
        /**
         * ordinal() follows this declaration order, so reordering or inserting constants changes
         * each constant's ordinal.
         */
        Touch, Web, View, Dialog, Activity, Fragment, StartScreenName, PageUnload, Tilt, PayLoad, Crash, Debug
    }
}
