/*
 * Declares an item that reports its string key through getKey.
 */
package unnamed;

public interface KeyedItem extends AO {
    String getKey();
}
