package unnamed;

/**
 * Where a Scheduler sends what it uploads.
 */
public interface Backend {
}
