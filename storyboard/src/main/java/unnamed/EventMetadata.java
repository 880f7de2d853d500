package unnamed;

/**
 * Details that a ReportRecord may carry about the conditions it was made in.
 */
public final class EventMetadata {
}
