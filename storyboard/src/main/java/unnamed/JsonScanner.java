/*
 * Checks a JSON byte array by recursive descent without building a tree. Each object key, field
 * and array element goes to a JsonCallback as offsets into the original buffer. The cursor pos,
 * the buffer and the callback are instance fields shared by every read method, so one instance
 * must not parse two inputs at once; parse clears the buffer and callback when it finishes.
 * Literals match case-insensitively and numbers are skipped by character class. Running past the
 * end raises JsonEofException carrying the outermost key position plus one.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

public class JsonScanner implements JsonParser {

    public JsonCallback callback;

    public byte[] buffer;
    public int pos;
    // Position of the outermost key being read, reported on premature end of input.
    public int markPos = 0;
    public boolean atStart = true;

    @Override
    public void parse(final byte[] text, final int offset, final JsonCallback callback) throws JSONException {
        try {
            this.callback = callback;
            this.pos = offset;
            this.buffer = text;
            skipWhitespace();
            readValue(0);
        } finally {
            this.buffer = null;
            this.callback = null;
        }
    }

    /**
     * Compares a byte that has already been consumed, unlike expectChar, which looks at pos.
     */
    public final void expectByte(final byte ch, final char match) throws JSONException {
        if (ch != match) throw new JSONException("JSON Parse Exception");
    }

    /**
     * Peeks at pos without advancing; callers step past the character themselves.
     */
    public final void expectChar(final char ch) throws JSONException {
        ensureAvailable(0);

        // A 0xFF byte at the very last position is turned into a space and accepted.
        if (isAtEnd() && buffer[pos] == (byte)-1) {
            // This writes into the caller's array, so the input is changed by parsing.
            buffer[pos] = ' ';
            return;
        }

        if (buffer[pos] != ch) throw new JSONException("JSON Parse Exception");
    }

    /**
     * Elements are reported after they are read, with their start offset and byte length. String
     * elements keep their quotes here, unlike object field values.
     */
    public final void readArray(final int depth) throws JSONException {
        expectChar('[');
        int start;

        pos++;
        skipWhitespace();

        if (buffer[pos] == ']') {
            pos++;
            return;
        }

        start = pos;
        JsonParser.ValueType valueType = readValue(depth);
        int length = pos - start;

        skipWhitespace();

        callback.onElement(valueType, buffer, start, length, depth);

        // ensureAvailable throws instead of returning false, so input that ends inside an array
        // surfaces as JsonEofException.
        while (ensureAvailable(0) && buffer[pos] == ',') {
            pos++;
            skipWhitespace();
            start = pos;
            valueType = readValue(depth);
            length = pos - start;

            callback.onElement(valueType, buffer, start, length, depth);
            skipWhitespace();
        }

        expectChar(']');
        pos++;
    }

    /**
     * The bound is checked at pos+offset, so a keyword cut off by the end of input raises
     * JsonEofException instead of an index error.
     */
    public final void expectEither(final int offset, final char ch1, final char ch2) throws JSONException {
        ensureAvailable(offset);
        byte ch = buffer[pos + offset];
        if (ch != ch1 && ch != ch2) throw new JSONException("JSON Parse Exception");
    }

    /**
     * True only on the final byte, which expectChar treats specially.
     */
    public final boolean isAtEnd() {
        return pos == buffer.length -1;
    }

    public final void readFalse() throws  JSONException {
        expectEither(0, 'f', 'F');
        expectEither(1, 'a', 'A');
        expectEither(2, 'l', 'L');
        expectEither(3, 's', 'S');
        expectEither(4, 'e', 'E');
        pos += 5;
    }

    /**
     * Keys are reported without their quotes: keyLength drops the two quote bytes. Example: for
     * "id" at keyPosition 10, readString leaves pos at 14, so onKey gets offset 11 and length 2.
     */
    public final void readObject(final int depth) throws JSONException {
        expectChar('{');

        pos++;
        skipWhitespace();
        ensureAvailable(0);
        if (buffer[pos] == '}') {
            pos++;
            return;
        }
        byte lastChar;
        do {
            skipWhitespace();

            int keyPosition = pos;

            // atStart stays false while the value of the field that set markPos is read, so nested
            // keys do not move markPos. It is reset once that same field finishes.
            if(atStart){
                atStart = false;
                markPos =  keyPosition;
            }

            readString();

            int keyLength = pos - keyPosition - 2;

            callback.onKey(buffer, keyPosition + 1, keyLength);

            skipWhitespace();
            expectChar(':');
            pos++;
            skipWhitespace();

            int start = pos;
            JsonParser.ValueType valueType = readValue(depth);
            int length = pos - start;


            // Check if we are a String and decrement length since we didn't want to include the quotes.
            if (valueType == JsonParser.ValueType.STRING) {
                callback.onField(valueType, buffer, keyPosition + 1, keyLength, start + 1, length - 2);
            } else {
                callback.onField(valueType, buffer, keyPosition + 1, keyLength, start, length);
            }
            if(markPos == keyPosition){
                atStart = true;
            }
            skipWhitespace();
            // Consumes the separator. A comma continues the loop; anything else must be the
            // closing brace.
            lastChar = buffer[pos++];
        } while (lastChar == ',');
        expectByte(lastChar, '}');
    }

    public final JsonParser.ValueType readValue(final int depth) throws JSONException {
        ensureAvailable(0);
        byte ch = buffer[pos];
        // A leading dot is also taken as the start of a number.
        if (ch == '-' || ch == '.' || ch >= '0' && ch <= '9') {
            skipNumber();
            return JsonParser.ValueType.NUMBER;
        } else if (ch == '"') {
            readString();
            return JsonParser.ValueType.STRING;
        } else if (ch == 't' || ch == 'T') {
            readTrue();
            return JsonParser.ValueType.BOOL;
        } else if (ch == 'f' || ch == 'F') {
            readFalse();
            return JsonParser.ValueType.BOOL;
        } else if (ch == 'n' || ch == 'N') {
            readNull();
            return JsonParser.ValueType.NULL;
        } else if (ch == '{') {
            readObject(depth + 1);
            return JsonParser.ValueType.OBJECT;
        } else if (ch == '[') {
            readArray(depth + 1);
            return JsonParser.ValueType.ARRAY;
        } else {
            // The expected JSON value was not numeric, string, bool, null, object or array.
            if (depth == 0 && pos == 0) {
                // The top level value is empty or contains only whitespace.
                throw new JsonEmptyException();
            }
            throw new JSONException("JSON Parse Exception");
        }
    }

    public final void readNull() throws JSONException {
        expectEither(0, 'n', 'N');
        expectEither(1, 'u', 'U');
        expectEither(2, 'l', 'L');
        expectEither(3, 'l', 'L');
        pos += 4;
    }

    /**
     * skipNumber takes any run of these bytes as a number; their order is not checked.
     */
    public static final Set<Byte> VALID_NUMBER_CHARS;
    static {
        Set<Byte> chars = new HashSet<>();
        Collections.addAll(chars, (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
                (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'-', (byte)'+', (byte)'e', (byte)'E', (byte)'.');
        VALID_NUMBER_CHARS = Collections.unmodifiableSet(chars);
    }

    public final void skipNumber() throws JsonEofException {
        while (ensureAvailable(0)) {
            byte b = buffer[pos];
            if (VALID_NUMBER_CHARS.contains(b)) {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * Never returns false, so loop conditions use it only for its bounds check. The exception
     * carries markPos+1.
     */
    public final boolean ensureAvailable(final int offset) throws JsonEofException {
        if (buffer.length <= pos + offset) {
            throw new JsonEofException(markPos+1);
        } else {
            return true;
        }
    }

    /**
     * A backslash skips the byte after it, so an escaped quote does not end the string. pos
     * finishes just past the closing quote.
     */
    public final void readString() throws JSONException {
        expectChar('"');
        pos++;
        while (ensureAvailable(0)) {
            byte b = buffer[pos];
            if (b == '"') {
                break;
            } else {
                pos += b == '\\' ? 2 : 1;
            }
        }
        pos++;
    }

    public final void readTrue() throws JSONException {
        expectEither(0, 't', 'T');
        expectEither(1, 'r', 'R');
        expectEither(2, 'u', 'U');
        expectEither(3, 'e', 'E');
        pos += 4;
    }

    /**
     * Probes ahead from pos. Whitespace that runs to the end of input makes ensureAvailable throw
     * JsonEofException.
     */
    public final void skipWhitespace() throws JsonEofException {
        int current = pos;
        while (ensureAvailable(current - pos) && Character.isWhitespace((char)buffer[current])) current++;
        pos = current;
    }
}
