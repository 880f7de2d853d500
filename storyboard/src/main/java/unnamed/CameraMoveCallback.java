/*
 * A single no-argument callback, invoked for every camera movement with no position passed.
 */
package unnamed;

/**
 * Told each time the map camera moves.
 */
public interface CameraMoveCallback {
    void onCameraMove();
}
