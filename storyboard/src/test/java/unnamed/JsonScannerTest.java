/*
 * Checks the byte-level JSON scanner by feeding it UTF-8 input and recording each callback as
 * text. Recorder builds every string from the offsets it receives, so the expected list checks the
 * offsets as well as the order. Other tests check where truncated input is reported and which
 * exceptions empty and malformed input raise.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonScannerTest {

    /** Records what the scanner reports, as text. */
    private static class Recorder implements JsonCallback {
        final List<String> calls = new ArrayList<>();

        /**
         * Keys arrive as a slice of the shared input buffer, not as a copied string.
         */
        @Override
        public void onKey(byte[] text, int keyOffset, int keyLength) {
            calls.add("key " + new String(text, keyOffset, keyLength, StandardCharsets.UTF_8));
        }

        /**
         * Key and value are two slices of the same buffer, with the value's type decided by the
         * scanner.
         */
        @Override
        public void onField(JsonParser.ValueType type, byte[] text, int keyOffset, int keyLength, int valueOffset, int valueLength) {
            calls.add("field " + new String(text, keyOffset, keyLength, StandardCharsets.UTF_8) + "=" + type + ":"
                    + new String(text, valueOffset, valueLength, StandardCharsets.UTF_8));
        }

        /**
         * Depth counts enclosing containers; an element of an array inside the top object is at
         * depth 2.
         */
        @Override
        public void onElement(JsonParser.ValueType type, byte[] text, int offset, int length, int depth) {
            calls.add("element " + depth + " " + type + ":" + new String(text, offset, length, StandardCharsets.UTF_8));
        }
    }

    /** Keys, fields and array elements arrive in document order with their offsets. */
    @Test
    public void reportsKeysFieldsAndElements() throws Exception {
        Recorder recorder = new Recorder();
        // The escaped quote inside a string and the upper-case TRUE test that string bounds and
        // literal matching hold up.
        byte[] json = "{\"card\": \"4111\", \"tags\": [1, \"a\\\"b\"], \"ok\": TRUE, \"n\": null}".getBytes(StandardCharsets.UTF_8);

        new JsonScanner().parse(json, 0, recorder);

        // Elements are reported before their array's field; a string field's value comes without
        // quotes (4111), while a string element keeps its quotes and escape.
        assertEquals(Arrays.asList(
                "key card", "field card=STRING:4111",
                "key tags", "element 2 NUMBER:1", "element 2 STRING:\"a\\\"b\"", "field tags=ARRAY:[1, \"a\\\"b\"]",
                "key ok", "field ok=BOOL:TRUE",
                "key n", "field n=NULL:null"), recorder.calls);
    }

    /** Input that ends early reports the start of the outer key that was being read. */
    @Test
    public void truncatedInputThrowsEndOfInputAtTheOpenKey() {
        // Input is cut off inside a string value within a nested object.
        byte[] json = "{\"a\": 1, \"secret\": {\"x\": \"12".getBytes(StandardCharsets.UTF_8);

        JsonEofException e = assertThrows(JsonEofException.class, () -> new JsonScanner().parse(json, 0, new Recorder()));

        // Position 10 is the first letter of secret, the outer key's name, not the inner key x.
        assertEquals(10, e.position);
    }

    /** Empty input and bad bytes are parse errors of their own kinds. */
    @Test
    public void emptyAndMalformedInputAreRejected() {
        // A lone closing brace counts as empty input; a missing colon raises
        // org.json.JSONException.
        assertThrows(JsonEmptyException.class, () -> new JsonScanner().parse("}".getBytes(StandardCharsets.UTF_8), 0, new Recorder()));
        assertThrows(org.json.JSONException.class, () -> new JsonScanner().parse("{\"a\" 1}".getBytes(StandardCharsets.UTF_8), 0, new Recorder()));
    }
}
