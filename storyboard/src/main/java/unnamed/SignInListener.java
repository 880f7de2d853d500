package unnamed;

/**
 * Waits for a sign-in over a connection; ConnectionManager takes none.
 */
public interface SignInListener {
}
