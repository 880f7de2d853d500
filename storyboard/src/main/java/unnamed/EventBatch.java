/*
 * Holds a batch's event list and extras map alongside the items and indexes passed up to
 * BatchBase.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class EventBatch extends BatchBase {

    public final ArrayList events;
    public final HashMap extras;

    public EventBatch(ArrayList items, ArrayList indexes, ArrayList events, HashMap extras) {
        super(items, indexes);
        this.events = events;
        this.extras = extras;
    }
}
