package unnamed;

import java.util.List;

/**
 * Items are matched, added and removed through an ItemCounter passed with each call.
 */
public interface ItemCollection extends Iterable{
    boolean containsItem(Event item);
    boolean containsAllItems(Iterable items);
    boolean addAllItems(List items);
    void addAllMatching(List list, ItemCounter func);
    void removeMatching(ItemCounter func);
    List filter(ItemCounter func);
    int getVersion();
    int size();
    boolean isEmpty2();
}
