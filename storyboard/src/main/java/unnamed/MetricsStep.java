package unnamed;

/**
 * The host state monitor (service 19). Nothing asks it for work yet.
 */
public class MetricsStep {
}
