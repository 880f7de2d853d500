/*
 * Holds fixed int values in public static fields that are not final, so any code can reassign them
 * at runtime. The class is abstract and has no members besides these fields.
 */
package unnamed;

public abstract class ResourceIdsLarge {
    public static int res_7f10006d = 2131755117;
    public static int res_7f10006e = 2131755118;
    public static int res_7f10006f = 2131755119;
    public static int res_7f100070 = 2131755120;
    public static int res_7f100071 = 2131755121;
    public static int res_7f100072 = 2131755122;
    public static int res_7f100073 = 2131755123;
    public static int res_7f100074 = 2131755124;
    public static int res_7f100076 = 2131755126;
    public static int res_7f100077 = 2131755127;
    public static int res_7f100078 = 2131755128;
    public static int res_7f100079 = 2131755129;
    public static int res_7f10007a = 2131755130;
    public static int res_7f10007b = 2131755131;
    public static int res_7f10007c = 2131755132;
}
