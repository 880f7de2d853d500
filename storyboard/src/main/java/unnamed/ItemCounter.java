/*
 * One method: given the events, it returns how many leading ones fit.
 */
package unnamed;

import java.util.List;

/**
 * A size budget: how many leading events of a list fit in it.
 */
public interface ItemCounter {
    int count(List<Event> events);
}
