/*
 * Reads one FlatBuffers table from a ByteBuffer. Each getter looks up its field's vtable slot and
 * reads at that offset from the table position, returning zero or false when the field is absent.
 * wrap repoints the same object, so one instance can read successive tables.
 */
package unnamed;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class ConfigTable extends Table {
    public void initialize(int pos, ByteBuffer _bb) {
        __reset(pos, _bb);
    }

    public ConfigTable wrap(int pos, ByteBuffer _bb) {
        initialize(pos, _bb);
        return this;
    }

    public int getVectorItem(int index) {
        int o = __offset(16);
        // The vector holds 4-byte ints, so index 3 reads 12 bytes past the vector start. Keep
        // index below getVectorLength.
        int i = o != 0 ? __vector(o) + index * 4 : 0;
        return o != 0 ? bb.getInt(i) : 0;
    }

    public int getVectorLength() {
        int o = __offset(16);
        return o != 0 ? __vector_len(o) : 0;
    }

    public boolean isEnabled() {
        int o = __offset(6);
        int i = o != 0 ? o + bb_pos : 0;
        // Any nonzero byte reads as true.
        return o != 0 && bb.get(i) != 0;
    }

    public short getShortValueA() {
        int o = __offset(14);
        int i = o != 0 ? o + bb_pos : 0;
        return o != 0 ? bb.getShort(i) : (short)0;
    }

    public int getIntValue() {
        int o = __offset(4);
        int i = o != 0 ? o + bb_pos : 0;
        return o != 0 ? bb.getInt(i) : 0;
    }

    public short getShortValueB() {
        int o = __offset(8);
        int i = o != 0 ? o + bb_pos : 0;
        return o != 0 ? bb.getShort(i) : (short)0;
    }

    public short getShortValueC() {
        int o = __offset(12);
        int i = o != 0 ? o + bb_pos : 0;
        return o != 0 ? bb.getShort(i) : (short)0;
    }
}
