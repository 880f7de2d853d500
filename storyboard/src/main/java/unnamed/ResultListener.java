/*
 * Callback that receives either a result or an error, each as an untyped object.
 */
package unnamed;

public interface ResultListener {
    void onResult(Object result);
    void onError(Object error);
}
