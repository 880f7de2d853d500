package unnamed;

/**
 * Where in the app a clickmap was captured.
 */
public class Location {
}
