/*
 * Declares success and failure callbacks, each taking an untyped object.
 */
package unnamed;

public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(Object error);
}
