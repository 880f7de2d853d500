/*
 * Holds an event's name, fire rate, rule id and value, and label id in final fields, plus a
 * mutable completed flag that starts false; markIncomplete resets it to false, and toString prints
 * all six values.
 */
package unnamed;

public class EventRecord {
    public final String name;
    public final String fireRate;
    public final Integer ruleId;
    public final String ruleValue;
    public final int labelId;
    public boolean completed;

    public EventRecord(
            String name,
            String fireRate,
            Integer ruleId,
            String ruleValue,
            Integer labelId
    ) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        // Unboxes the Integer argument into an int field, so a null labelId throws
        // NullPointerException here.
        this.labelId = labelId;
    }

    public void markIncomplete() {
        this.completed = false;
    }

    @Override
    public String toString() {
        return String.format("Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                name, fireRate, ruleId, ruleValue, labelId, completed);
    }
}
