package unnamed;

/**
 * Where a Scheduler keeps what waits to be uploaded.
 */
public interface Storage {
}
