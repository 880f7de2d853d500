package unnamed;

/**
 * Opaque handle to the view holder that NodeListener reports as changed.
 */
public interface ViewHolderRef {
}
