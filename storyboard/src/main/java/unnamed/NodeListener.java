package unnamed;

import java.util.List;

/**
 * Both callbacks take raw or opaque types, so element types are not checked here.
 */
public interface NodeListener {
    void onNodeMoved(NodeRef nodeId, int oldIndex, List newChildren, NodeRef newParentId);
    void onNodeChanged(Object oldProps, ViewHolderRef node);
}
