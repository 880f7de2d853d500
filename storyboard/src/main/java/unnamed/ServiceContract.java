/*
 * Combines ServiceScope and ServiceComponent into one type without adding members.
 */
package unnamed;

public interface ServiceContract extends ServiceScope, ServiceComponent {
}
