/*
 * Exercises the event repository's handling of remote configuration. Each test parses JSON into a
 * map, wraps it as a configuration and hands it to onConfig, then inspects the records grouped
 * under "content" in the package-visible eventsByType map. The tests also cover onStop's reset of
 * the completed flag and how FieldValueFilter compares one named record field against a value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventRepositoryTest {

    /**
     * Builds a configuration from JSON text the way onConfig receives it; the 0 and the
     * ConfigManager singleton are passed to ConfigWrapper as they stand.
     */
    private static RemoteConfig2 config(String json) throws Exception {
        Map<String, Object> values = JsonUtils.parseJson(json);
        return new ConfigWrapper(values, 0, ConfigManager.getInstance());
    }

    /** Valid custom events are kept with their rule and label codes; invalid ones are dropped. */
    @Test
    public void parsesCustomEventsAndDropsInvalidOnes() throws Exception {
        // These tests reach the repository only through onConfig, onStop and eventsByType, and
        // pass null for the constructor argument.
        EventRepository repository = new EventRepository(null);

        // Only the first two of these six entries survive. The others have an empty triggerRules
        // list, a type other than "content", a labelAs value that is not accepted, or a rule key
        // ("endsWith") that is not recognized.
        repository.onConfig(config("{\"custom_events\":["
                + "{\"name\":\"payment failed\",\"type\":\"content\",\"fireRate\":\"multiple\",\"labelAs\":\"formValidationStruggle\","
                + "\"triggerRules\":[{\"contains\":\"card declined\"}]},"
                + "{\"name\":\"welcome\",\"type\":\"content\",\"labelAs\":\"event\",\"triggerRules\":[{\"startsWith\":\"Hello\"}]},"
                + "{\"name\":\"no rules\",\"type\":\"content\",\"labelAs\":\"event\",\"triggerRules\":[]},"
                + "{\"name\":\"bad type\",\"type\":\"click\",\"labelAs\":\"event\",\"triggerRules\":[{\"contains\":\"x\"}]},"
                + "{\"name\":\"bad label\",\"type\":\"content\",\"labelAs\":\"other\",\"triggerRules\":[{\"contains\":\"x\"}]},"
                + "{\"name\":\"bad rule\",\"type\":\"content\",\"labelAs\":\"event\",\"triggerRules\":[{\"endsWith\":\"x\"}]}]}"));

        // The list is copied so records can be read by index; the asserts rely on the records
        // keeping their configuration order.
        List<EventRecord> records = new ArrayList<>(repository.eventsByType.get("content"));
        assertEquals(2, records.size());
        EventRecord payment = records.get(0);
        assertEquals("payment failed", payment.name);
        assertEquals("multiple", payment.fireRate);
        // As the asserts show, "contains" yields rule code 1 and "startsWith" code 2, while
        // "formValidationStruggle" yields label code 1 and "event" label code 2.
        assertEquals(Integer.valueOf(1), payment.ruleId);
        assertEquals("card declined", payment.ruleValue);
        assertEquals(1, payment.labelId);
        EventRecord welcome = records.get(1);
        // The "welcome" entry gives no fireRate, so the record takes the default "once".
        assertEquals("once", welcome.fireRate);
        assertEquals(Integer.valueOf(2), welcome.ruleId);
        assertEquals(2, welcome.labelId);
    }

    /** A configuration without custom events keeps the events; stopping marks them incomplete. */
    @Test
    public void keepsEventsWithoutNewListAndResetsThemOnStop() throws Exception {
        EventRepository repository = new EventRepository(null);
        repository.onConfig(config("{\"custom_events\":[{\"name\":\"e\",\"type\":\"content\",\"labelAs\":\"event\","
                + "\"triggerRules\":[{\"contains\":\"x\"}]}]}"));
        EventRecord record = repository.eventsByType.get("content").iterator().next();
        // Setting completed here lets the test see onStop clear it.
        record.completed = true;

        // This configuration has no custom_events key; the assert below shows the existing record
        // set is kept, not emptied.
        repository.onConfig(config("{}"));
        repository.onStop();

        // Comparing as a set checks that the very same record object is still the only one under
        // "content".
        assertEquals(Collections.singleton(record), new java.util.HashSet<>(repository.eventsByType.get("content")));
        assertFalse(record.completed);
    }

    /** A field filter matches a record by the field's value, negated when asked; excluded fields pass. */
    @Test
    public void fieldFilterMatchesRecords() {
        EventRecord record = new EventRecord("payment failed", "once", 1, "card declined", 2);
        // An empty collection of excluded field names, so every field is actually compared.
        Collection none = Collections.emptyList();

        assertTrue(new FieldValueFilter("ruleValue", EventFields.Operation.CONTAINS, "declined", false).matches(record, none));
        assertFalse(new FieldValueFilter("name", EventFields.Operation.STARTS_WITH, "welcome", false).matches(record, none));
        // With negate set to true, the failed STARTS_WITH match on "payment failed" turns into a
        // pass.
        assertTrue(new FieldValueFilter("name", EventFields.Operation.STARTS_WITH, "welcome", true).matches(record, none));
        // EQUALS compares the int field labelId (2) with a boxed Integer value.
        assertTrue(new FieldValueFilter("labelId", EventFields.Operation.EQUALS, 2, false).matches(record, none));
        // "name" is in the excluded set, so the record passes even though "x" does not equal its
        // name.
        assertTrue(new FieldValueFilter("name", EventFields.Operation.EQUALS, "x", false).matches(record, Collections.singleton("name")));
    }
}
