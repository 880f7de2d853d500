/*
 * Abstract ListHolder subclass that passes its list straight to the superclass.
 */
package unnamed;

import java.util.List;

public abstract class ListBase extends ListHolder {
    public ListBase(List list) {
        super(list);
    }
}
