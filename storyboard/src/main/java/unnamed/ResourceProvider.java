/*
 * Two time readings; implementations decide each one's clock and unit.
 */
package unnamed;

/**
 * A source of the current time.
 */
public interface ResourceProvider {
    long now();

    long nowNanos();
}
