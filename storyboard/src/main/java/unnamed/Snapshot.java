package unnamed;

/**
 * The screen image a clickmap was captured over.
 */
public class Snapshot {
}
