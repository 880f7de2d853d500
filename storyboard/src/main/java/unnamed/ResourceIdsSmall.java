/*
 * Holds one int value in a public, non-final static field.
 */
package unnamed;

public abstract class ResourceIdsSmall {
    public static int res_7f050000 = 2131034112;
}
