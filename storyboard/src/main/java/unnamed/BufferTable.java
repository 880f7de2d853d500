/*
 * Reads a FlatBuffers root table whose slot 4 field is an int version and whose slot 6 field is a
 * vector of ConfigTable offsets; initFromBuffer must set the position first, and each getter
 * returns 0 or null when its field is absent.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;

/**
 * Table read from a little-endian flat buffer.
 */
public final class BufferTable extends Table {
    public static BufferTable fromBuffer(ByteBuffer _bb) {
        return initFromBuffer(_bb, new BufferTable());
    }

    public static BufferTable initFromBuffer(ByteBuffer _bb, BufferTable obj) {
        // This sets the byte order on the caller's buffer itself.
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        // The int at the buffer position is the root offset from that position; e.g. position 8
        // holding 12 places the table at 20.
        return obj.initAt(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public BufferTable initAt(int _i, ByteBuffer _bb) {
        setPosition(_i, _bb);
        return this;
    }

    public void setPosition(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
    }

    public ConfigTable getTableVector(ConfigTable obj, int j) {
        int o = __offset(6);
        if (o != 0) {
            // Element j sits at vector start + j * 4; j is expected within 0..getCount()-1, and
            // obj is reused rather than a new table being made.
            int x = __indirect(__vector(o) + j * 4);
            return obj.wrap(x, this.bb);
        } else {
            return null;
        }
    }

    public int getCount() {
        int o = __offset(6);
        return o != 0 ? __vector_len(o) : 0;
    }

    public int getVersion() {
        int o = __offset(4);
        return o != 0 ? this.bb.getInt(o + this.bb_pos) : 0;
    }
}
