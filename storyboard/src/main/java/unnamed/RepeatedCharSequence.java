/*
 * Represents length copies of one character without storing them; toString is the only place a
 * char array is allocated.
 */
package unnamed;

import java.util.Arrays;

/**
 * A character sequence of one character repeated, such as a mask of '*'.
 */
public class RepeatedCharSequence implements CharSequence {
    public final int length;
    public final char c;

    public RepeatedCharSequence(int length, char c) {
        this.length = length;
        this.c = c;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index " + index + ", length " + length);
        }
        return c;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Bounds follow the CharSequence rules, start inclusive and end exclusive, so
        // subSequence(2, 5) of a length-8 sequence gives a length-3 sequence of the same
        // character.
        if (start < 0 || end > length || start > end) {
            throw new IndexOutOfBoundsException("[" + start + ", " + end + "), length " + length);
        }
        return new RepeatedCharSequence(end - start, c);
    }

    @Override
    public String toString() {
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
