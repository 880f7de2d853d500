/*
 * Holds a final type and byte pattern; compareTo orders by type first, then by the pattern's
 * bytes.
 */
package unnamed;

/**
 * A body masking action: type 1 drops the payload, type 2 masks the values of JSON keys that
 * contain the pattern. Ordered by type, then pattern, so equal actions are kept once in a set.
 */
public class MaskAction implements Comparable<MaskAction> {
    public final int type;
    public final byte[] pattern;

    public MaskAction(int type, byte[] pattern) {
        this.type = type;
        this.pattern = pattern;
    }

    public int getType() {
        return type;
    }

    public byte[] getPattern() {
        return pattern;
    }

    @Override
    public int compareTo(MaskAction other) {
        if (type != other.type) {
            return Integer.compare(type, other.type);
        }
        // Compares signed bytes up to the shorter length; if all of those match, the shorter
        // pattern sorts first. So {1,2} sorts before {1,2,0}, and {-1} before {1}.
        for (int i = 0; i < Math.min(pattern.length, other.pattern.length); i++) {
            if (pattern[i] != other.pattern[i]) {
                return Byte.compare(pattern[i], other.pattern[i]);
            }
        }
        return Integer.compare(pattern.length, other.pattern.length);
    }
}
