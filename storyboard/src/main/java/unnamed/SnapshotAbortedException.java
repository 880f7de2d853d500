/*
 * A checked exception that carries only a message saying why a snapshot was abandoned.
 */
package unnamed;

/** A snapshot was given up while drawing (an animation ran, or a segment left the window). */
public class SnapshotAbortedException extends Exception {
    public SnapshotAbortedException(String message) {
        super(message);
    }
}
