package unnamed;

/**
 * A node of a tree, as Marker extends it; it declares no members of its own.
 */
public interface Node {
}
