/*
 * Two typed lookups by key into one result's values.
 */
package unnamed;

/**
 * Reads the values of a service result; a missing key reads as 0 or false.
 */
public interface ResultReader {
    int getInt(String key);

    boolean getBoolean(String key);
}
