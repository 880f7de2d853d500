/*
 * Builds FlatBuffers by hand with FlatBufferBuilder and reads them back through BufferTable and
 * ConfigTable, checking which builder slot each accessor reads. The root table holds the version
 * in slot 0 and a vector of config tables in slot 1. A second, empty root shows every accessor's
 * default.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;

public class FlatTablesTest {

    /** The root table gives its version and its config tables, whose fields read back; absent fields read 0. */
    @Test
    public void tablesReadTheirFields() {
        FlatBufferBuilder b = new FlatBufferBuilder(64);
        // Two 4-byte ints, 4-byte aligned. The builder writes back to front, so adding 20 and then
        // 10 gives the vector [10, 20].
        b.startVector(4, 2, 4);
        b.addInt(20);
        b.addInt(10);
        int items = b.endVector();
        b.startTable(7);
        // Slot 0 is the int, slot 1 the boolean, slot 2 the short read by getShortValueB and slot
        // 5 the one read by getShortValueA. Slots 3 and 4 stay unset, so getShortValueC reads the
        // default 0, and slot 6 holds the int vector.
        b.addInt(0, 42, 0);
        b.addBoolean(1, true, false);
        b.addShort(2, (short) 7, (short) 0);
        b.addShort(5, (short) 9, (short) 0);
        b.addOffset(6, items, 0);
        int config = b.endTable();
        int tables = b.createVectorOfTables(new int[] {config});
        b.startTable(2);
        b.addInt(0, 3, 0);
        b.addOffset(1, tables, 0);
        b.finish(b.endTable());

        BufferTable root = BufferTable.fromBuffer(b.dataBuffer());
        assertEquals(3, root.getVersion());
        assertEquals(1, root.getCount());
        ConfigTable table = root.getTableVector(new ConfigTable(), 0);
        assertEquals(42, table.getIntValue());
        assertTrue(table.isEnabled());
        assertEquals(7, table.getShortValueB());
        assertEquals(0, table.getShortValueC());
        assertEquals(9, table.getShortValueA());
        assertEquals(2, table.getVectorLength());
        assertEquals(10, table.getVectorItem(0));
        assertEquals(20, table.getVectorItem(1));

        // A root table with no fields set reads version 0 and count 0, and has no config table to
        // return.
        FlatBufferBuilder empty = new FlatBufferBuilder(16);
        empty.startTable(2);
        empty.finish(empty.endTable());
        BufferTable bare = BufferTable.fromBuffer(empty.dataBuffer());
        assertEquals(0, bare.getVersion());
        assertEquals(0, bare.getCount());
        assertNull(bare.getTableVector(new ConfigTable(), 0));
    }
}
