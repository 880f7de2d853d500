package unnamed;

/**
 * The map that a CallbackRegistry keeps its objects on.
 */
public interface EventSink {
}
