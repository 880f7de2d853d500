/*
 * Pairs an items list with an indexes list. Because the lists are not copied, later changes by the
 * caller show here.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Keeps the two lists its constructor is given, as they are (no copy).
 */
public class BatchBase {
    public final ArrayList items;
    public final ArrayList indexes;

    public BatchBase(ArrayList items, ArrayList indexes) {
        this.items = items;
        this.indexes = indexes;
    }
}
