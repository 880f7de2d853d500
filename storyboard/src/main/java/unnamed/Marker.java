/*
 * Declares a subtype of Node that adds no members of its own.
 */
package unnamed;

public interface Marker extends Node {

}
