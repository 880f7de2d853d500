/*
 * Callback contract for view additions, removals, updates and commands, each identified by a view
 * tag.
 */
package unnamed;

public interface ViewOperationListener {
    void onViewAdded(int viewTag, int index);

    void onViewRemoved(int viewTag, int index);

    void onViewUpdated(int viewTag, int index);

    void onCommand(int viewTag, int commandId, Object args);
}
