/*
 * Turns a configuration's device section into a DeviceFilter, which keeps the map and later tests
 * a device's properties against it. Every key not in the ignored list must match. A rule value
 * that is a Collection passes when any element matches, and any other value must match by itself.
 * All comparisons are case-insensitive on the String.valueOf forms.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * Reads the "device" section of a configuration: each key names a device property and gives the
 * value, or the list of values, that a monitored device may have.
 */
public class DeviceFilterParser {

    public DeviceFilter parse(Map section) {
        // The section map is not copied, so later changes to it change the filter.
        return new DeviceFilter(section);
    }

    public static class DeviceFilter {
        public final Map rules;

        public DeviceFilter(Map rules) {
            this.rules = rules;
        }

        /** Whether every rule whose key is not ignored allows the device's value of that property. */
        public boolean accepts(Event2 device, Collection ignoredKeys) {
            Map properties = device.getDeviceProperties();
            for (Object key : rules.keySet()) {
                if (ignoredKeys.contains(key)) {
                    continue;
                }
                Object allowed = rules.get(key);
                // A missing property becomes the text "null", so it matches only a rule whose
                // value is null or the text "null" in any case.
                String value = String.valueOf(properties.get(key));
                boolean match = allowed instanceof Collection
                        ? ((Collection<?>) allowed).stream().anyMatch(a -> value.equalsIgnoreCase(String.valueOf(a)))
                        : value.equalsIgnoreCase(String.valueOf(allowed));
                if (!match) {
                    return false;
                }
            }
            return true;
        }
    }
}
