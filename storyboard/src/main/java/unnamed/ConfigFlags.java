/*
 * Exposes five boolean feature flags through static methods that all read the one shared instance
 * built in the static initializer. That instance's provider is made once from a new FlagValues
 * through ValueSources.of, and get() casts each value it returns to FlagReader before the flag
 * method is called.
 */
package unnamed;

public final class ConfigFlags implements ValueSource {

    public static ConfigFlags instance;
    public final ValueSource provider;

    public ConfigFlags() {
        this.provider = ValueSources.of(new FlagValues());
    }

    public static boolean isFlagOne() {
        return ((FlagReader)instance.get()).isFlagOne();
    }

    public static boolean isFlagTwo() {
        return ((FlagReader)instance.get()).isFlagTwo();
    }

    public static boolean isFlagFour() {
        return ((FlagReader) instance.get()).isFlagFour();
    }

    public static boolean isFlagThree() {
        return ((FlagReader) ConfigFlags.instance.get()).isFlagThree();
    }

    public static boolean isFlagFive() {
        return ((FlagReader)instance.get()).isFlagFive();
    }

    @Override
    public final Object get() {
        return (FlagReader)this.provider.get();
    }

    static {
        ConfigFlags.instance = new ConfigFlags();
    }
}
