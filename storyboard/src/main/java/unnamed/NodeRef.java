package unnamed;

/**
 * Opaque handle to a node that NodeListener reports as moved.
 */
public interface NodeRef {
}
