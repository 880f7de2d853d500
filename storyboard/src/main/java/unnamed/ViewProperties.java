/*
 * Holds a view's property map together with its type, name, event kind and related views; the
 * static factories fill these fields for the dialog and page-unload cases. Reads go through
 * lookupProperty or through typed getters that fall back to a default when a value is missing or
 * is not an Integer.
 */
package unnamed;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of a view, kept as a map from property name to value,
 * together with its type, name, event kind and related views.
 */
public class ViewProperties {
    public static final Logger LOG;
    /**
     * A single shared instance with a mutable property map, so puts made through it are seen by
     * every holder of the instance.
     */
    public final static ViewProperties NULLABLE = new ViewProperties("NULLABLE");
    public final Map properties;
    public final String type;
    public Class<?> viewClass;
    public View rootView;
    public String name;
    public EventRouter.EventType eventType;
    public View view;

    /**
     * Creates properties of the given type with an empty property map.
     * @param type of the view.
     */
    public ViewProperties(String type) {
        this(type, new HashMap<>());
    }

    /**
     * Keeps the caller's map without copying it, so later changes on either side are shared.
     */
    public ViewProperties(String type, Map props) {
        this.type = type;
        this.properties = props;
    }

    public static ViewProperties ofDialog(View view) {
        ViewProperties viewProperties = new ViewProperties("Dialog");
        viewProperties.view = view;
        return viewProperties;
    }

    public static ViewProperties ofPageUnload(String pageName, TimingEntry entry) {
        ViewProperties viewProperties = new ViewProperties("PageUnload");
        viewProperties.name = pageName;
        viewProperties.eventType = EventRouter.EventType.PageUnload;
        // The timing entry goes into the property map under PageUnloadMetrics, where readers find
        // it through getProperty.
        viewProperties.properties.put("PageUnloadMetrics", entry);
        return viewProperties;
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public Object getProperty(String propertyKey) {
        return lookupProperty(propertyKey);
    }

    public void setEventType(EventRouter.EventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Catches the ClassCastException that a Map implementation may throw for an incompatible key,
     * logs it and returns null instead.
     */
    public final Object lookupProperty(String propertyKey) {
        try {
            return this.properties.get(propertyKey);
        } catch (ClassCastException exception){
            LOG.logException('e', "Can't cast object %s for propertyKey %s. returning null", exception, propertyKey);
            return null;
        }
    }

    public int getTypeValue(){
        Object obj = properties.get("type");
        // A missing or non-Integer value yields 0; for example, a Long 5 stored under type also
        // yields 0.
        return (obj instanceof Integer) ? (int) obj : 0;
    }

    public int getFlutterViewId(){
        Object obj = properties.get("flutterViewId");
        // Returns -1 when the value is absent or is not an Integer.
        return (obj instanceof Integer) ? (int) obj : -1;
    }

    public String getType() {
        return type;
    }

    public Map getProperties() {
        return properties;
    }

    public View getView() {
        return view;
    }

    public EventRouter.EventType getEventType() {
        return eventType;
    }

    public View getRootView() {
        return this.rootView;
    }

    static {
        // Assigned after NULLABLE is created, which works because the constructors never use LOG.
        LOG = LoggerFactory.getLogger(ViewProperties.class);
    }
}
