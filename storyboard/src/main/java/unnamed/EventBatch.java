package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public class EventBatch extends BatchBase {

    public final ArrayList events;
    public final HashMap extras;

    public EventBatch(ArrayList events, ArrayList indexes, ArrayList indexes2, HashMap extras) {
        super(events, indexes);
        this.events = indexes2;
        // Keeps the given map itself, so later changes to it show here.
        this.extras = extras;
    }
}
