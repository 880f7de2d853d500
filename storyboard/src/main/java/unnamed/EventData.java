/*
 * Carries an event's name and field map to an EventRouter. view and activityClass are mutable and
 * stay null unless set.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * An event handed to an EventRouter: its name and fields and, for a screen event, the root view
 * and the activity's class.
 */
public class EventData {
    public final String name;
    public final Map data;
    public View view;
    public Class activityClass;

    public EventData(String name) {
        // The one-argument form starts with an empty HashMap, so fields can be added later.
        this(name, new HashMap());
    }

    public EventData(String name, Map data) {
        this.name = name;
        this.data = data;
    }

    public Object getField(String key) {
        return data.get(key);
    }
}
