package unnamed;

/**
 * A plug-in of the agent (service 34), such as a framework integration; none is set yet.
 */
public interface AgentExtension {
}
