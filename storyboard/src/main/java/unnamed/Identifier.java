/*
 * Pair of two strings; create returns a SimpleIdentifier holding both.
 */
package unnamed;

public abstract class Identifier {

    public static Identifier create(String id1, String id2) {
        return new SimpleIdentifier(id1, id2);
    }

    public abstract String getFirst();

    public abstract String getSecond();
}
