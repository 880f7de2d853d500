/*
 * Turns a collection of values into one formatted string.
 */
package unnamed;

import java.util.Collection;

public interface CollectionFormatter {
    String format(Collection values);
}
