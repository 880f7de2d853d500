/*
 * An immutable Identifier that holds two strings as given, with no checks: getFirst returns the
 * constructor's first argument and getSecond its second, nulls included.
 */
package unnamed;

/**
 * The Identifier that Identifier.create gives: it returns its two ids in the order it was given them.
 */
public final class SimpleIdentifier extends Identifier {
    private final String first;
    private final String second;

    public SimpleIdentifier(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String getFirst() {
        return first;
    }

    @Override
    public String getSecond() {
        return second;
    }
}
