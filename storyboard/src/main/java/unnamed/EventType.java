/*
 * Fixed set of server event categories, each with a numeric database code; fromCode turns a stored
 * code back into its constant.
 */
package unnamed;

/**
 * The category of an analytics event as the collection server knows it. {@link #wireName} is the
 * event's key in the event JSON and {@link #value} its code in the event database. The constant
 * order must not change: the ordinal crosses the process boundary in {@link ParcelableEvent}.
 */
public enum EventType {
    userEvent(1),
    crashReport(2),
    debug(3),
    custom(4),
    clickMap(5),
    configuration(6),
    domEvent(7),
    deviceStats(8),
    rawCapture(9),
    thirdPartyEvent(10);

    /** Code stored in the database's "event" attribute. */
    public final int value;
    /** Key under which the event's payload is written in the event JSON. */
    public final String wireName;

    EventType(int value) {
        this.value = value;
        // wireName is the constant's own name, so renaming a constant changes the JSON key.
        this.wireName = name();
    }

    /** The type stored under the code, or null for null or an unknown code. */
    public static EventType fromCode(Integer code) {
        // A linear scan over all ten constants: fromCode(9) returns rawCapture and fromCode(11)
        // returns null.
        if (code != null) {
            for (EventType type : values()) {
                if (type.value == code) {
                    return type;
                }
            }
        }
        return null;
    }
}
