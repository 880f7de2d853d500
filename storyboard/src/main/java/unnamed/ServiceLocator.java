/*
 * Returns an agent service by integer id as an Object; callers cast it.
 */
package unnamed;

/**
 * Gives the agent's services by id.
 */
public interface ServiceLocator {
    Object getService(int id);
}
