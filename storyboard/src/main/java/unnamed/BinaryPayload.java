/*
 * Keeps the buffer as given, without copying. getData returns that same array, so readers must
 * pair it with size.
 */
package unnamed;

/**
 * Binary data of an event (a snapshot frame): a buffer of which only the first {@link #getSize()}
 * bytes are meant.
 */
public class BinaryPayload {
    public final byte[] data;
    public final int size;

    public BinaryPayload(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
