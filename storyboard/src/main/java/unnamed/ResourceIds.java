/*
 * Holds four consecutive integer resource identifiers in mutable static fields.
 */
package unnamed;

public abstract class ResourceIds {
    public static int resIdFirst = 2131492928;
    public static int resIdSecond = 2131492929;
    public static int resIdThird = 2131492930;
    public static int resIdFourth = 2131492931;
}
