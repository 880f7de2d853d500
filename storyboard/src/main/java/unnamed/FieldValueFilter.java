/*
 * Event filter that tests one named field of an EventRecord against a fixed value with an
 * EventFields.Operation, optionally inverting the outcome.
 */
package unnamed;

import java.util.Collection;

public class FieldValueFilter implements EventFilter {
    public static final Logger logger = LoggerFactory.getLogger(FieldValueFilter.class);
    public String field;
    public Object value;
    public EventFields.Operation operation;
    public boolean negate;

    public FieldValueFilter(String field, EventFields.Operation operation, Object value, boolean negate) {
        this.field = field;
        this.operation = operation;
        this.negate = negate;
        this.value = value;
    }

    @Override
    public boolean matches(EventRecord event, Collection exclude) {
        // An excluded field counts as a match, and negate is not applied, so excluding a field
        // drops this condition instead of rejecting the event.
        if (exclude.contains(field)) {
            logger.log('d',"filter exclude=%s", field);
            return true;
        }
        // The operation receives the configured value first and the event's field value second.
        boolean result = operation.test(value, EventFields.read(event, field));
        if (negate) {
            result = !result;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("[field : %s; value : %s; operation : %s; isNot : %b]", field, value, operation, negate);
    }
}
