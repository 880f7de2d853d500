/*
 * A single callback, invoked when an event is dropped instead of processed.
 */
package unnamed;

/** Told when a processor drops an event (TouchEventProcessor: a touch on a sensitive WebView). */
public interface DiscardListener {
    void discard();
}
