package unnamed;

/**
 * A component that ComponentRegistry looks up by class; it declares no members of its own.
 */
public interface ReportSettings {
}
