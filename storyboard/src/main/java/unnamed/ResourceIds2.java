/*
 * Holds two mutable static int ids that other code reads by name.
 */
package unnamed;

public abstract class ResourceIds2 {
    public static int activityLayoutId = 2131099709;
    public static int dialogLayoutId = 2131099710;
}
