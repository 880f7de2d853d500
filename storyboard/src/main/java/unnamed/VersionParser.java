/*
 * Parses the version once into an int array, which compareTo walks.
 */
package unnamed;

/**
 * A dotted version ("1.5.0", "1.6.0-beta01": the suffix is ignored), compared part by part.
 * Throws NumberFormatException or NullPointerException for text that is not a version.
 */
public class VersionParser implements Comparable<VersionParser> {
    public final int[] parts;

    public VersionParser(String version) {
        // Only the text before the first hyphen counts: "1.6.0-beta01" yields [1, 6, 0]. An empty
        // field, as in "1..2", makes parseInt throw.
        String numbers = version.trim().split("-", 2)[0];
        String[] fields = numbers.split("\\.");
        parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            parts[i] = Integer.parseInt(fields[i]);
        }
    }

    @Override
    public int compareTo(VersionParser other) {
        // Missing parts count as 0, so "1.5" equals "1.5.0"; parts compare as numbers, so "1.10"
        // is above "1.9".
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
