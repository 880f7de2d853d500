/*
 * Answers each flag from a JVM system property at call time, so a property changed while the
 * program runs takes effect on the next call.
 */
package unnamed;

/**
 * Flag values read from system properties {@code unnamed.flag.one} ... {@code unnamed.flag.five} at each call; a flag
 * is on when its property is "true", off when it is unset.
 */
public final class FlagValues implements FlagReader {

    /**
     * Boolean.getBoolean ignores case, so "TRUE" also turns a flag on, and any other value turns
     * it off.
     */
    @Override
    public boolean isFlagOne() {
        return Boolean.getBoolean("unnamed.flag.one");
    }

    @Override
    public boolean isFlagTwo() {
        return Boolean.getBoolean("unnamed.flag.two");
    }

    @Override
    public boolean isFlagThree() {
        return Boolean.getBoolean("unnamed.flag.three");
    }

    @Override
    public boolean isFlagFour() {
        return Boolean.getBoolean("unnamed.flag.four");
    }

    @Override
    public boolean isFlagFive() {
        return Boolean.getBoolean("unnamed.flag.five");
    }
}
