package unnamed;

import java.util.List;

/**
 * Items are matched, added and removed through an ItemCounter passed with each call.
 */
public interface ItemCollection extends Iterable<Event> {
    boolean containsItem(Event item);
    boolean containsAllItems(Iterable<? extends Event> items);
    boolean addAllItems(List<Event> items);
    void addAllMatching(List<Event> list, ItemCounter func);
    void removeMatching(ItemCounter func);
    List<Event> filter(ItemCounter func);
    int getVersion();
    int size();
    boolean isEmpty2();
}
