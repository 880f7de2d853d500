/*
 * Holds one mutable static int id that other code reads by name.
 */
package unnamed;

public abstract class StyleIds {
    public static int defaultStyleId = 2131755125;
}
