package unnamed;

import java.util.Set;

import kotlin.collections.ArraysKt;

public abstract class SetFactory {

    public static Set of(Object o1, Object o2, Object o3, Object o4) {
        // Elements keep argument order; duplicates are left to ArraysKt.toSet.
        Object[] elements = new Object[4];
        elements[0] = o1;
        elements[1] = o2;
        elements[2] = o3;
        elements[3] = o4;
        return ArraysKt.toSet(elements);
    }
}
