/*
 * Maps field names to an EventRecord's fields and defines how a rule's expected value is compared
 * with one. A rule can therefore name a field as text and test it with an Operation.
 */
package unnamed;

/**
 * Reads the fields of a custom-event record by name, and the operations that compare them.
 */
public abstract class EventFields {

    /** The value of the named field of the record: name, fireRate, ruleId, ruleValue, labelId or completed. */
    public static Object read(EventRecord event, String field) {
        // Names are case-sensitive. An unknown name gives null, which Operation.test treats as no
        // match.
        switch (field) {
            case "name":
                return event.name;
            case "fireRate":
                return event.fireRate;
            case "ruleId":
                return event.ruleId;
            case "ruleValue":
                return event.ruleValue;
            case "labelId":
                return event.labelId;
            case "completed":
                return event.completed;
            default:
                return null;
        }
    }

    /** How an expected value is compared with the value of a field. */
    public enum Operation {
        EQUALS,
        CONTAINS,
        STARTS_WITH;

        /** Whether actual matches expected; a null actual value never matches. */
        public boolean test(Object expected, Object actual) {
            if (actual == null) {
                return false;
            }
            switch (this) {
                case CONTAINS:
                    // CONTAINS and STARTS_WITH compare text forms, so an expected 5 matches an
                    // actual 15 under CONTAINS. EQUALS uses equals, under which the Integer 5
                    // never equals the text "5".
                    return String.valueOf(actual).contains(String.valueOf(expected));
                case STARTS_WITH:
                    return String.valueOf(actual).startsWith(String.valueOf(expected));
                default:
                    return actual.equals(expected);
            }
        }
    }
}
