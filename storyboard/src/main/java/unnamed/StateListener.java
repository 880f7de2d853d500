package unnamed;

/**
 * A start hook plus a factory that builds a ResultProvider from a ModelLoaderRegistry.
 */
public interface StateListener {

    void start();

    ResultProvider createTask(ModelLoaderRegistry registry);
}
