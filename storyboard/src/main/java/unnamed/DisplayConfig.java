package unnamed;

/**
 * Options of the display information that service 13 gives; none are set yet.
 */
public class DisplayConfig {
}
