package unnamed;

/**
 * Returns every resource unchanged; one stateless shared instance serves all callers.
 */
public class NoOpTransformation implements Transformation {
    public static final NoOpTransformation instance = new NoOpTransformation();

    public static Transformation getInstance() {
        return instance;
    }

    @Override
    public Resource transform(Resource resource, Options config) {
        return resource;
    }
}
