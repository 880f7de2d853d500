package unnamed;

/**
 * Parent of KeyedItem; it declares no members of its own.
 */
public interface AO {
}
