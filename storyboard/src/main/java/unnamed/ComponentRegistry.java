/*
 * Looks up, and checks for, ReportSettings components keyed by class.
 */
package unnamed;

public interface ComponentRegistry {
   ReportSettings getComponent(Class type);

   boolean hasComponent(Class type);
}
