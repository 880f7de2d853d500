/*
 * Declares static success and failure hooks that each take a traversal callback and a value.
 */
package unnamed;

public abstract class ListenerDispatch {
    public static void dispatchSuccess(ViewTraversal.Traversal callback, Object value) {}

    public static void dispatchFailure(ViewTraversal.Traversal callback, Object throwable) {}
}
