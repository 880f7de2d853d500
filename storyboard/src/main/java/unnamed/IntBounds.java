/*
 * Interface exposing a minimum, a maximum and a clamping method for int values.
 */
package unnamed;

public interface IntBounds {
    int clampValue(int value);
    int getMaxValue();
    int getMinValue();
}
