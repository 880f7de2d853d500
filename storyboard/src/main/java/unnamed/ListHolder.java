package unnamed;

import java.util.List;

/**
 * Holds the list its constructor is given, as it is (no copy).
 */
public class ListHolder {
    public final List list;

    public ListHolder(List list) {
        this.list = list;
    }
}
